/*
 * Decoding target whose servers field holds ServerDto entries and is required, because it has no
 * default.
 */
package ru.zalsarel.dragonvpn.core.network

import kotlinx.serialization.Serializable

@Serializable
data class ServersResponse(val servers: List<ServerDto>)
