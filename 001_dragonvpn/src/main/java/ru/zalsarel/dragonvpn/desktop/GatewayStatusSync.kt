/*
 * Polls the Windows agent every five seconds for gateway status and feeds each result into the
 * current GatewayController until the coroutine is cancelled.
 */
package ru.zalsarel.dragonvpn.desktop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import ru.zalsarel.dragonvpn.core.vpn.GatewayController
import ru.zalsarel.dragonvpn.core.vpn.WindowsAgentClient

internal suspend fun CoroutineScope.syncGatewayWithAgent(
    gatewayController: Ref.ObjectRef<GatewayController>,
    agentClient: WindowsAgentClient,
) {
    while (isActive) {
        // Captured before the IO call so the controller gets the local state as it was when the
        // request went out.
        val expectedLocalSnapshot = gatewayController.requireController().state.value
        // A failed call or a missing status yields null, which skips this round's sync.
        val remoteGateway = withContext(Dispatchers.IO) {
            agentClient.gatewayStatus().getOrNull()?.gatewayStatus
        }
        remoteGateway?.let {
            gatewayController.requireController().syncFromAgent(it, expectedLocalSnapshot)
        }
        kotlinx.coroutines.delay(5_000)
    }
}

// Behaves like reading an uninitialized lateinit property when the controller is not set yet.
private fun Ref.ObjectRef<GatewayController>.requireController(): GatewayController =
    element ?: throw UninitializedPropertyAccessException(
        "lateinit property gatewayController has not been initialized"
    )
