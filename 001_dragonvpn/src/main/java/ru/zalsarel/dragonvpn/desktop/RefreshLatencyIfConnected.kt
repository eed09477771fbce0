/*
 * Re-measures server latency only while the VPN reports a connected state; in any other state the
 * call does nothing.
 */
package ru.zalsarel.dragonvpn.desktop

import androidx.compose.runtime.State
import ru.zalsarel.dragonvpn.core.vpn.VpnStatus
import ru.zalsarel.dragonvpn.core.vpn.isConnectedState
import ru.zalsarel.dragonvpn.data.ServersRepositoryImpl

internal fun refreshLatencyIfConnected(
    serversRepository: ServersRepositoryImpl,
    vpnStatus: State<VpnStatus>,
) {
    if (vpnStatus.value.isConnectedState()) {
        serversRepository.refreshLatencyMeasurements()
    }
}
