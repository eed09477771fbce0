/*
 * Serializable response holding VPN instructions and troubleshooting strings; missing fields
 * deserialize as empty lists.
 */
package ru.zalsarel.dragonvpn.core.network

import kotlinx.serialization.Serializable

@Serializable
data class InstructionsResponse(
    val instructions: List<VpnInstruction> = emptyList(),
    val troubleshooting: List<String> = emptyList()
)
