package ru.zalsarel.dragonvpn.core.vpn

/**
 * Чтение счётчиков трафика Windows через PowerShell.
 */
object WindowsTrafficSampler : TrafficSampler by PowerShellTrafficSampler()
