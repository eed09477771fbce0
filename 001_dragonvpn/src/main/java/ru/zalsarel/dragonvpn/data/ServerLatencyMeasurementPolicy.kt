/*
 * Allows latency measurement in every VPN status except Connecting and Disconnecting.
 */
package ru.zalsarel.dragonvpn.data

import ru.zalsarel.dragonvpn.core.vpn.VpnStatus

object ServerLatencyMeasurementPolicy {
    fun shouldMeasure(status: VpnStatus): Boolean = status !in setOf(
        VpnStatus.Connecting,
        VpnStatus.Disconnecting,
    )
}
