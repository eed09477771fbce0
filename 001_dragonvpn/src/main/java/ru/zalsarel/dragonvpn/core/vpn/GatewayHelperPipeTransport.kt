/*
 * Blocking exchange of one request string for one response string.
 */
package ru.zalsarel.dragonvpn.core.vpn

interface GatewayHelperPipeTransport {
    fun exchange(request: String): String
}
