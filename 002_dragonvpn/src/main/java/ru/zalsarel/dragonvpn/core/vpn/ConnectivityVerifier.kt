/*
 * Declares checks that connectivity works directly and through a proxy on a given port.
 */
package ru.zalsarel.dragonvpn.core.vpn

interface ConnectivityVerifier {
    fun verifyDirect(): Boolean

    fun verifyViaProxy(proxyPort: Int): Boolean
}
