package ru.zalsarel.dragonvpn.data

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

private const val TRIAL_CACHE_TTL_MS = 60_000L
private const val SERVERS_CACHE_TTL_MS = 45_000L
private const val DASHBOARD_CACHE_TTL_MS = 20_000L
/**
 * 5 * 60_000 = 300_000 ms, so cached plans stay fresh for five minutes in
 * SubscriptionRepositoryImpl.
 */
internal const val PLANS_CACHE_TTL_MS = 5 * 60_000L
private const val TCP_PING_TIMEOUT_MS = 1_500

/**
 * The user is required, but a missing subscription, VPN account or server becomes null in the
 * snapshot instead of failing the whole conversion.
 */
internal fun DashboardResponse.toDomain() =
    DashboardSnapshot(
        user = user.toDomain(),
        subscription = subscription?.toDomain(),
        vpnAccount = vpn?.toDomain(),
        selectedServer = server?.toDomain(),
    )

/**
 * displayName falls back to login, then to the literal "User": a null displayName with login
 * "alex" yields "alex".
 */
private fun UserDto.toDomain() =
    UserProfile(
        id = id,
        email = email,
        displayName = displayName ?: login ?: "User",
        role = role,
        status = status,
        telegramId = telegramId,
        telegramUsername = telegramUsername,
        googleLinked = googleLinked,
    )

/**
 * Status matching ignores case, so "ACTIVE" maps to Active; any other string, including an empty
 * one, becomes Unknown.
 */
private fun SubscriptionDto.toDomain() =
    Subscription(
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

internal fun VpnDto.toDomain() =
    VpnAccount(
        status = status,
        username = vpnUsername,
        subscriptionUrl = subscriptionUrl,
        vlessUrl = vlessUrl,
        qrPayload = qrPayload,
        expiresAt = expiresAt,
        lastSyncedAt = lastSyncedAt,
    )

/**
 * A missing country or city is filled with the server name, so both fields are always non-null in
 * the domain model.
 */
internal fun ServerDto.toDomain() =
    VpnServer(
        id = id,
        name = name,
        country = country ?: name,
        city = city ?: name,
        flag = flag,
        host = host,
        inboundTag = inboundTag,
        isMain = isMain,
        isActive = isActive,
        isSelected = isSelected,
        isRecommended = isRecommended,
        pingMs = pingMs,
        loadPercent = loadPercent,
    )

/**
 * badge is read from the optional metadata object and is null whenever metadata is absent.
 */
internal fun PlanDto.toDomain() =
    Plan(
        code = code,
        name = name,
        priceCents = priceCents,
        durationDays = durationDays,
        deviceLimit = deviceLimit,
        trafficLimitGb = trafficLimitGb,
        description = description,
        isActive = isActive,
        badge = metadata?.badge,
    )

internal fun TrialStatusResponse.toDomain() =
    TrialStatus(
        available = available,
        used = used,
        eligible = eligible,
        expiresAt = expiresAt,
        daysLeft = daysLeft,
    )
