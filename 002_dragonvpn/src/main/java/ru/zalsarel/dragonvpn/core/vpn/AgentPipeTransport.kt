/*
 * A blocking round trip that sends one request string and returns the reply string.
 */
package ru.zalsarel.dragonvpn.core.vpn

interface AgentPipeTransport {
    fun exchange(request: String): String
}
