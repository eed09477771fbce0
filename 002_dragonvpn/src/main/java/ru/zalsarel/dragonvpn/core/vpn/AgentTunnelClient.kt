/*
 * A suspending contract for the agent's tunnel commands, each yielding a Result around an
 * AgentWireResponse.
 */
package ru.zalsarel.dragonvpn.core.vpn

interface AgentTunnelClient {
    suspend fun status(): Result<AgentWireResponse>

    /**
     * The server id defaults to null and the kill switch to off, so callers can pass only the
     * runtime config.
     */
    suspend fun connect(
        runtimeConfig: String,
        selectedServerId: String? = null,
        killSwitchEnabled: Boolean = false,
    ): Result<AgentWireResponse>

    suspend fun switchServer(
        runtimeConfig: String,
        selectedServerId: String? = null,
        killSwitchEnabled: Boolean = false,
    ): Result<AgentWireResponse>

    suspend fun disconnect(): Result<AgentWireResponse>

    suspend fun safeReset(): Result<AgentWireResponse>
}
