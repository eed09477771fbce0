/*
 * One installation step whose outcome is reported as a Result.
 */
package ru.zalsarel.dragonvpn.core.vpn

interface GatewayHelperInstaller {
    fun install(): Result<Unit>
}
