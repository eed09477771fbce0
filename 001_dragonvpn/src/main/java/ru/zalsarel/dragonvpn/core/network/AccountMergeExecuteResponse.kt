/*
 * Merge reply; token is null when the server leaves it out.
 */
package ru.zalsarel.dragonvpn.core.network

import kotlinx.serialization.Serializable

@Serializable
data class AccountMergeExecuteResponse(
    val token: String? = null,
)
