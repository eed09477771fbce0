/*
 * Carries an account's state decoded from JSON with snake_case keys.
 */
package ru.zalsarel.dragonvpn.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails without account_id or server_time; the other three keys may be absent and become
 * null.
 */
@Serializable
data class AccountSnapshot(
    @SerialName("account_id") val accountId: String,
    @SerialName("server_time") val serverTime: String,
    val subscription: AccountSubscriptionSnapshot? = null,
    @SerialName("selected_server_id") val selectedServerId: Long? = null,
    @SerialName("club_revision") val clubRevision: String? = null
)
