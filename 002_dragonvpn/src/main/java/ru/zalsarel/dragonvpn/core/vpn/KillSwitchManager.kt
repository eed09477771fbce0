package ru.zalsarel.dragonvpn.core.vpn

/**
 * Outcome is reported as Result; disable needs no session argument.
 */
internal interface KillSwitchManager {
    fun enable(session: KillSwitchSession): Result<Unit>
    fun disable(): Result<Unit>
}
