/*
 * Holds the connection status and traffic figures for the whole process. Writers replace them
 * through the setters, and collectors of the flows see each latest value.
 */
package ru.zalsarel.dragonvpn.core.vpn

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * In-memory runtime state of the VPN connection, exposed as read-only flows.
 */
object VpnRuntimeState {
    private val _status = MutableStateFlow(VpnStatus.Disconnected)
    val status: StateFlow<VpnStatus> = _status.asStateFlow()

    private val _traffic = MutableStateFlow(VpnTraffic())
    val traffic: StateFlow<VpnTraffic> = _traffic.asStateFlow()

    /**
     * Reads the current status once; collect status to observe changes.
     */
    val running: Boolean
        get() = _status.value.isConnectedState()

    fun setStatus(status: VpnStatus) {
        _status.value = status
    }

    fun setTraffic(traffic: VpnTraffic) {
        _traffic.value = traffic
    }
}
