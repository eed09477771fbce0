/*
 * restart simply calls ensureRunning unless an implementation overrides it.
 */
package ru.zalsarel.dragonvpn.core.vpn

interface GatewayHelperLauncher {
    fun ensureRunning(): Result<Unit>

    fun restart(): Result<Unit> = ensureRunning()
}
