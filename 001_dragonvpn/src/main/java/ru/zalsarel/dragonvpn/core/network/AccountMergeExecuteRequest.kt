/*
 * Request body naming the account to keep, sent as keep_account_id.
 */
package ru.zalsarel.dragonvpn.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AccountMergeExecuteRequest(
    @SerialName("keep_account_id") val keepAccountId: Long,
)
