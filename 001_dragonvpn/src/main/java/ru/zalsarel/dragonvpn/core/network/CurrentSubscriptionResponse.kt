/*
 * Wire model of the current-subscription response, where a missing subscription decodes to null.
 */
package ru.zalsarel.dragonvpn.core.network

import kotlinx.serialization.Serializable

@Serializable
data class CurrentSubscriptionResponse(
    val subscription: SubscriptionDto? = null
)
