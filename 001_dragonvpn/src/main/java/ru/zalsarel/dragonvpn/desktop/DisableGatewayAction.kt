/*
 * Suspend action that forwards disable to the gateway controller and returns whatever it returns.
 */
package ru.zalsarel.dragonvpn.desktop

import ru.zalsarel.dragonvpn.core.vpn.GatewayController

class DisableGatewayAction(
    private val controller: GatewayController
) {
    suspend operator fun invoke() = controller.disable()
}
