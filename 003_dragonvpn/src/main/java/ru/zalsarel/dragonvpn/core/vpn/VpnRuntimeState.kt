/*
 * Holds the process-wide VPN status and traffic as read-only StateFlows, changed only through the
 * setters; running is true only while the status is Connected.
 */
package ru.zalsarel.dragonvpn.core.vpn

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

object VpnRuntimeState {
    private val _status = MutableStateFlow(VpnStatus.Disconnected)
    val status = _status.asStateFlow()

    private val _traffic = MutableStateFlow(VpnTraffic())
    val traffic = _traffic.asStateFlow()

    val running: Boolean
        get() = _status.value == VpnStatus.Connected

    fun setStatus(status: VpnStatus) {
        _status.value = status
    }

    fun setTraffic(traffic: VpnTraffic) {
        _traffic.value = traffic
    }
}
