/*
 * Serializable payload pairing a required key with an optional strategy that defaults to null.
 */
package ru.zalsarel.dragonvpn.core.network

import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionKeyClaimRequest(
    val key: String,
    val strategy: String? = null,
)
