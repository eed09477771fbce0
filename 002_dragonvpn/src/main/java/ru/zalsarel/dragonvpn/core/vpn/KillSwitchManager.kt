/*
 * Turns the kill switch on for a given session and off again, reporting failure through Result.
 */
package ru.zalsarel.dragonvpn.core.vpn

interface KillSwitchManager {
    fun enable(session: KillSwitchSession): Result<Unit>
    fun disable(): Result<Unit>
}
