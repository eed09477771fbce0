/*
 * Serializable record of a client string and its ordered steps, both defaulting to empty.
 */
package ru.zalsarel.dragonvpn.core.network

import kotlinx.serialization.Serializable

@Serializable
data class VpnInstruction(
    val client: String = "",
    val steps: List<String> = emptyList()
)
