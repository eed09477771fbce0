/*
 * Decodes a key-claim reply with kotlinx.serialization, mapping snake_case JSON names to camelCase
 * fields; any missing field decodes as null.
 */
package ru.zalsarel.dragonvpn.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionKeyClaimResponse(
    @SerialName("key_id") val keyId: Long? = null,
    @SerialName("account_id") val accountId: Long? = null,
    val state: String? = null,
    @SerialName("expire_ts") val expireTs: Long? = null,
)
