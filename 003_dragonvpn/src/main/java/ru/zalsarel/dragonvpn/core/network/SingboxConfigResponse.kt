/*
 * Decoding target whose config string defaults to null, so payloads without a config field still
 * decode.
 */
package ru.zalsarel.dragonvpn.core.network

import kotlinx.serialization.Serializable

@Serializable
data class SingboxConfigResponse(
    val config: String? = null,
)
