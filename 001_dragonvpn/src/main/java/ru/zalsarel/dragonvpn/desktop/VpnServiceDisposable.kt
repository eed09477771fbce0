/*
 * Compose DisposableEffect result that shuts down the VPN service held in a shared reference on
 * disposal.
 */
package ru.zalsarel.dragonvpn.desktop

import androidx.compose.runtime.DisposableEffectResult
import kotlin.jvm.internal.Ref
import ru.zalsarel.dragonvpn.core.vpn.VpnService

class VpnServiceDisposable(
    private val vpnService: Ref.ObjectRef<VpnService?>
) : DisposableEffectResult {
    /**
     * The reference is read at disposal time, so a service assigned after construction is still
     * shut down.
     */
    override fun dispose() {
        // Behaves like a lateinit property that was never assigned
        val service = vpnService.element
            ?: throw UninitializedPropertyAccessException("lateinit property vpnService has not been initialized")
        service.shutdown()
    }
}
