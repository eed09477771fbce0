/*
 * Pairs a command's exit code with its captured output; the PowerShell runner uses -1 for a
 * timeout.
 */
package ru.zalsarel.dragonvpn.core.vpn

data class CommandResult(
    val exitCode: Int,
    val output: String,
)
