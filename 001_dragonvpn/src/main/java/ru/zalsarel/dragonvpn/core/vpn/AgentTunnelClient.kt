/*
 * Suspending client for tunnel commands, each returning a Result of AgentWireResponse; gateway
 * operations have defaults, so implementations need not provide them.
 */
package ru.zalsarel.dragonvpn.core.vpn

interface AgentTunnelClient {
    suspend fun status(): Result<AgentWireResponse>
    suspend fun gatewayStatus(): Result<AgentWireResponse> = status()
    /**
     * By default this fails with an AgentCommandException coded gateway_unsupported.
     */
    suspend fun enableGateway(payload: GatewayEnablePayload): Result<AgentWireResponse> {
        return Result.failure(AgentCommandException("gateway_unsupported", "Home Gateway is unavailable."))
    }
    /**
     * By default, disabling just reports the current status.
     */
    suspend fun disableGateway(): Result<AgentWireResponse> = status()
    suspend fun connect(runtimeConfig: String, selectedServerId: String? = null, killSwitchEnabled: Boolean = false): Result<AgentWireResponse>
    suspend fun switchServer(runtimeConfig: String, selectedServerId: String? = null, killSwitchEnabled: Boolean = false): Result<AgentWireResponse>
    suspend fun disconnect(): Result<AgentWireResponse>
    suspend fun safeReset(): Result<AgentWireResponse>
}
