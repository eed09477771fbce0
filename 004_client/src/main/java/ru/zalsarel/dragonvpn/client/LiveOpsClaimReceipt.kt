/*
 * Describes a claim receipt read from JSON with snake_case keys, and the defaults let any key be
 * absent.
 */
package ru.zalsarel.dragonvpn.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing amount or item_id stays null.
 */
@Serializable
data class LiveOpsClaimReceipt(
    @SerialName("grant_id") val grantId: String = "",
    @SerialName("receipt_id") val receiptId: String = "",
    @SerialName("reward_type") val rewardType: String = "",
    val amount: Int? = null,
    @SerialName("item_id") val itemId: String? = null
)
