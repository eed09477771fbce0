/*
 * Interface for switching a proxy on for an HTTP port, and restoring settings afterwards.
 */
package ru.zalsarel.dragonvpn.core.vpn

interface ProxyController {
    fun enable(httpPort: Int)

    fun restore()
}
