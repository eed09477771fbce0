/*
 * Serializable VPN account snapshot whose fields all default, so a bare instance means a "missing"
 * account with no links.
 */
package ru.zalsarel.dragonvpn.domain.models

import kotlinx.serialization.Serializable

@Serializable
data class VpnAccount(
    val status: String = "missing",
    val vpnUsername: String? = null,
    val subscriptionUrl: String? = null,
    val vlessUrl: String? = null,
    val qrPayload: String? = null,
    val expiresAt: Long? = null,
    val lastSyncedAt: Long? = null,
) {
    /**
     * Only the exact string "active" counts; any other status reads inactive.
     */
    val isActive: Boolean get() = status == "active"
}
