/*
 * Decodes a JSON response holding an optional token, a scope, a user and account-merge details;
 * defaults let any missing field still decode.
 */
package ru.zalsarel.dragonvpn.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Snake_case JSON keys map to these properties through SerialName; a missing scope becomes
 * "account", and missing account summaries become null.
 */
@Serializable
data class KeyGoogleProtectionResponse(
    val token: String? = null,
    val scope: String = "account",
    val user: UserDto? = null,
    @SerialName("merge_required") val mergeRequired: Boolean = false,
    @SerialName("current_account") val currentAccount: MergeAccountSummary? = null,
    @SerialName("other_account") val otherAccount: MergeAccountSummary? = null,
    @SerialName("telegram_account") val telegramAccount: MergeAccountSummary? = null,
)
