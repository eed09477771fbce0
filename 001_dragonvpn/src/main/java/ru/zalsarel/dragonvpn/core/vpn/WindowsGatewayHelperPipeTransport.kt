/*
 * Sends each pipe request to GatewayHelperPipeWorker with a timeout that defaults to 3,000 ms.
 */
package ru.zalsarel.dragonvpn.core.vpn

internal class WindowsGatewayHelperPipeTransport(
    private val timeoutMs: Long = 3_000,
) : GatewayHelperPipeTransport {
    override fun exchange(request: String): String = GatewayHelperPipeWorker.exchange(request, timeoutMs)
}
