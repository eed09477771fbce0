/*
 * Suspending calls to the gateway helper; each one returns its response or its failure wrapped in
 * a Result.
 */
package ru.zalsarel.dragonvpn.core.vpn

interface GatewayHelperClient {
    suspend fun health(): Result<GatewayHelperResponse>
    suspend fun capability(): Result<GatewayHelperResponse>
    suspend fun configure(ssid: String, password: String): Result<GatewayHelperResponse>
    suspend fun status(): Result<GatewayHelperResponse>
}
