/*
 * Serializable wrapper that holds exactly one LiveOpsClaimReceipt, stored under the JSON key
 * receipt.
 */
package ru.zalsarel.dragonvpn.client

import kotlinx.serialization.Serializable

@Serializable
data class LiveOpsClaimResponse(
    val receipt: LiveOpsClaimReceipt,
)
