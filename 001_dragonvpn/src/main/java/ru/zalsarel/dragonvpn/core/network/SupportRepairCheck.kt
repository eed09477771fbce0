/*
 * Decodes one repair check; a missing status becomes "info", other missing fields become empty
 * strings.
 */
package ru.zalsarel.dragonvpn.core.network

import kotlinx.serialization.Serializable

@Serializable
data class SupportRepairCheck(
    val code: String = "",
    val status: String = "info",
    val message: String = "",
)
