/*
 * Decodes a JSON reply on account merging into an active-grant flag and up to three optional
 * account summaries, keyed by snake_case names.
 */
package ru.zalsarel.dragonvpn.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys take the defaults, so an empty JSON object decodes to grantActive false and all
 * three summaries null.
 */
@Serializable
data class AccountMergeStatusResponse(
    @SerialName("grant_active") val grantActive: Boolean = false,
    @SerialName("current_account") val currentAccount: MergeAccountSummary? = null,
    @SerialName("other_account") val otherAccount: MergeAccountSummary? = null,
    @SerialName("telegram_account") val telegramAccount: MergeAccountSummary? = null,
)
