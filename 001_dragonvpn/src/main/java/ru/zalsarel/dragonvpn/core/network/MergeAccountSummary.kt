/*
 * Decodes an account summary with kotlinx.serialization, mapping the JSON's snake_case keys to
 * camelCase properties.
 */
package ru.zalsarel.dragonvpn.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON missing any key still decodes, giving zero, empty, null or
 * a default MergeAccountAccess.
 */
@Serializable
data class MergeAccountSummary(
    @SerialName("account_id") val accountId: Long = 0,
    @SerialName("display_name") val displayName: String = "",
    @SerialName("primary_email") val primaryEmail: String? = null,
    @SerialName("primary_tg_id") val primaryTelegramId: Long? = null,
    val providers: List<String> = emptyList(),
    val access: MergeAccountAccess = MergeAccountAccess(),
)
