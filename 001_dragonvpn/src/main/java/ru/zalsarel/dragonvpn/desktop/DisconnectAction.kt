package ru.zalsarel.dragonvpn.desktop

import kotlin.jvm.internal.Ref
import ru.zalsarel.dragonvpn.core.vpn.VpnService

class DisconnectAction(
    private val vpnService: Ref.ObjectRef<VpnService>
) {
    /**
     * Reads the shared reference on each call, so a later assignment is picked up.
     */
    suspend operator fun invoke() {
        // Behaves like a lateinit property that was never assigned
        val service = vpnService.element
            ?: throw UninitializedPropertyAccessException("lateinit property vpnService has not been initialized")
        service.disconnect()
    }
}
