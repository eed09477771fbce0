package ru.zalsarel.dragonvpn.data

import kotlinx.serialization.json.JsonPrimitive

import ru.zalsarel.dragonvpn.core.network.DashboardResponse
import ru.zalsarel.dragonvpn.core.network.PlanDto
import ru.zalsarel.dragonvpn.core.network.ServerDto
import ru.zalsarel.dragonvpn.core.network.SubscriptionDto
import ru.zalsarel.dragonvpn.core.network.TrialStatusResponse
import ru.zalsarel.dragonvpn.core.network.UserDto
import ru.zalsarel.dragonvpn.core.network.VpnDto
import ru.zalsarel.dragonvpn.domain.models.DashboardSnapshot
import ru.zalsarel.dragonvpn.domain.models.Plan
import ru.zalsarel.dragonvpn.domain.models.Subscription
import ru.zalsarel.dragonvpn.domain.models.SubscriptionStatus
import ru.zalsarel.dragonvpn.domain.models.TrialStatus
import ru.zalsarel.dragonvpn.domain.models.UserProfile
import ru.zalsarel.dragonvpn.domain.models.VpnAccount
import ru.zalsarel.dragonvpn.domain.models.VpnServer

/**
 * Lifetimes are in milliseconds; for example, 300_000 ms gives plans five minutes, while the
 * dashboard gets 20 seconds.
 */
private const val TRIAL_CACHE_TTL_MS = 60_000L
private const val SERVERS_CACHE_TTL_MS = 45_000L
private const val DASHBOARD_CACHE_TTL_MS = 20_000L
private const val PLANS_CACHE_TTL_MS = 300_000L

/**
 * Each TCP ping attempt waits up to 1.5 seconds, and three attempts are set.
 */
private const val TCP_PING_TIMEOUT_MS = 1_500
private const val TCP_PING_ATTEMPTS = 3

/**
 * The user is always mapped, while a null subscription, VPN or server section stays null in the
 * snapshot.
 */
internal fun DashboardResponse.toDomain(): DashboardSnapshot {
    return DashboardSnapshot(
        user = user.toDomain(),
        subscription = subscription?.toDomain(),
        vpn = vpn?.toDomain(),
        server = server?.toDomain(),
    )
}

/**
 * The display name falls back to login, then to the literal "User" when both are null.
 */
internal fun UserDto.toDomain(): UserProfile {
    return UserProfile(
        id = id,
        email = email,
        displayName = displayName ?: login ?: "User",
        role = role,
        status = status,
        telegramId = telegramId,
        telegramUsername = telegramUsername,
        googleLinked = googleLinked,
    )
}

/**
 * Status matching ignores case through `lowercase()`, so "ACTIVE" becomes Active, while any other
 * text, including an empty string, becomes Unknown.
 */
internal fun SubscriptionDto.toDomain(): Subscription {
    return Subscription(
        planCode = planCode,
        planName = planName,
        status = when (status.lowercase()) {
            "active" -> SubscriptionStatus.Active
            "expired" -> SubscriptionStatus.Expired
            "cancelled" -> SubscriptionStatus.Cancelled
            else -> SubscriptionStatus.Unknown
        },
        startsAt = startsAt,
        endsAt = endsAt,
        daysLeft = daysLeft,
        autoRenew = autoRenew,
        vpnEnabled = vpnEnabled,
    )
}

internal fun VpnDto.toDomain(): VpnAccount {
    return VpnAccount(
        status = status,
        vpnUsername = vpnUsername,
        subscriptionUrl = subscriptionUrl,
        vlessUrl = vlessUrl,
        qrPayload = qrPayload,
        expiresAt = expiresAt,
        lastSyncedAt = lastSyncedAt,
    )
}

/**
 * Country and city fall back to the server name when missing, and `isSelected` and `isRecommended`
 * land in `selected` and `recommended`.
 */
internal fun ServerDto.toDomain(): VpnServer {
    return VpnServer(
        id = id,
        name = name,
        country = country ?: name,
        countryCode = countryCode,
        city = city ?: name,
        flag = flag,
        host = host,
        inboundTag = inboundTag,
        isMain = isMain,
        isActive = isActive,
        selected = isSelected,
        recommended = isRecommended,
        weight = weight,
        color = color,
        pingMs = pingMs,
        loadPercent = loadPercent,
    )
}

/**
 * The badge is read only when `metadata["badge"]` is a JSON primitive; an object or array there
 * gives a null badge, and a string primitive yields its unquoted content.
 */
internal fun PlanDto.toDomain(): Plan {
    return Plan(
        code = code,
        name = name,
        priceCents = priceCents,
        durationDays = durationDays,
        deviceLimit = deviceLimit,
        trafficLimitGb = trafficLimitGb,
        description = description,
        isActive = isActive,
        badge = (metadata["badge"] as? JsonPrimitive)?.content,
        // Primitive values keep their raw content, anything else is kept as JSON text
        metadata = metadata.mapValues { (_, value) -> (value as? JsonPrimitive)?.content ?: value.toString() },
    )
}

/**
 * Copies every trial field unchanged.
 */
internal fun TrialStatusResponse.toDomain(): TrialStatus {
    return TrialStatus(
        available = available,
        used = used,
        eligible = eligible,
        expiresAt = expiresAt,
        daysLeft = daysLeft,
    )
}
