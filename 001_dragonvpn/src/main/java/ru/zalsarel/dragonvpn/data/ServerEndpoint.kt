/*
 * Holds a host and port; `ServerEndpointResolver` returns it and `ServerLatencyResolver` probes
 * it.
 */
package ru.zalsarel.dragonvpn.data

data class ServerEndpoint(
    val host: String,
    val port: Int,
)
