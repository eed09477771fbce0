/*
 * Pairs a program path with the firewall targets that a kill-switch enable call receives.
 */
package ru.zalsarel.dragonvpn.core.vpn

import java.nio.file.Path

data class KillSwitchSession(
    val programPath: Path,
    val targets: List<FirewallTarget>,
)
