/*
 * Runs the given script text and returns its outcome as a CommandResult.
 */
package ru.zalsarel.dragonvpn.core.vpn

interface PowerShellRunner {
    fun run(script: String): CommandResult
}
