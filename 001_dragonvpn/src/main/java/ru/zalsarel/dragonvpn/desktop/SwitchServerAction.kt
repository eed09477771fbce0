/*
 * Suspend action that asks the service held in the shared reference to switch servers, returning
 * that call's Result.
 */
package ru.zalsarel.dragonvpn.desktop

import kotlin.jvm.internal.Ref
import ru.zalsarel.dragonvpn.core.vpn.VpnService

class SwitchServerAction(
    private val vpnService: Ref.ObjectRef<VpnService?>
) {
    /**
     * If no service is set, this throws rather than returning a failed Result.
     */
    suspend operator fun invoke(): Result<Unit> {
        // Behaves like a lateinit property that was never assigned
        val service = vpnService.element
            ?: throw UninitializedPropertyAccessException("lateinit property vpnService has not been initialized")
        return service.switchServer()
    }
}
