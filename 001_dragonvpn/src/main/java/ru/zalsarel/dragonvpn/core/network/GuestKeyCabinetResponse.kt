/*
 * Holds guest-key cabinet data decoded from JSON with kotlinx.serialization, mapping each
 * snake_case key to a camelCase property.
 */
package ru.zalsarel.dragonvpn.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload missing any key still decodes, and absent fields read
 * as zero, false, "unknown" or a default-constructed KeyProtectionMethodsResponse.
 */
@Serializable
data class GuestKeyCabinetResponse(
    @SerialName("account_id")
    val accountId: Long = 0L,
    @SerialName("key_id")
    val keyId: Long = 0L,
    @SerialName("is_guest_key")
    val isGuestKey: Boolean = false,
    @SerialName("key_status")
    val keyStatus: String = "unknown",
    @SerialName("activated_ts")
    val activatedTs: Long = 0L,
    @SerialName("expire_ts")
    val expireTs: Long = 0L,
    @SerialName("days_left")
    val daysLeft: Int = 0,
    @SerialName("grace_delete_ts")
    val graceDeleteTs: Long = 0L,
    @SerialName("can_renew")
    val canRenew: Boolean = false,
    @SerialName("protection_methods")
    val protectionMethods: KeyProtectionMethodsResponse = KeyProtectionMethodsResponse()
)
