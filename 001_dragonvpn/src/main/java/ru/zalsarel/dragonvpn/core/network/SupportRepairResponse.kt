package ru.zalsarel.dragonvpn.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Результат серверного диагностического ремонта: профиль VPN, серверы и подписка. */
@Serializable
data class SupportRepairResponse(
    val ok: Boolean = true,
    @SerialName("account_id") val accountId: Long = 0,
    @SerialName("subscription_status") val subscriptionStatus: String = "unknown",
    @SerialName("vpn_status") val vpnStatus: String = "unknown",
    @SerialName("vpn_username") val vpnUsername: String = "",
    @SerialName("config_ready") val configReady: Boolean = false,
    @SerialName("selected_server") val selectedServer: ServerDto? = null,
    @SerialName("recommended_server") val recommendedServer: ServerDto? = null,
    val checks: List<SupportRepairCheck> = emptyList(),
)
