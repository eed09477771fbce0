/*
 * Request-reply string exchange; cancelExchange does nothing by default.
 */
package ru.zalsarel.dragonvpn.core.vpn

interface AgentPipeTransport {
    fun exchange(request: String): String
    fun cancelExchange(request: String) = Unit
}
