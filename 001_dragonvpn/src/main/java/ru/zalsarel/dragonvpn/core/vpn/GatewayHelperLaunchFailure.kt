/*
 * Maps a launch exit code to a reason string; codes other than 2 and 3 embed the number, so 7
 * yields gateway_helper_launch_failed_7.
 */
package ru.zalsarel.dragonvpn.core.vpn

object GatewayHelperLaunchFailure {
    fun reason(exitCode: Int): String = when (exitCode) {
        2 -> "gateway_helper_not_installed"
        3 -> "gateway_helper_unresponsive"
        else -> "gateway_helper_launch_failed_$exitCode"
    }
}
