/*
 * Runs one gateway operation only after any previous stop has finished, holding the gateway mutex
 * so operations never overlap; onFinished still runs if block throws.
 */
package ru.zalsarel.dragonvpn.core.vpn

import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.withLock

internal suspend fun WindowsGatewayCallbacks.runGatewayOperation(
    previousStop: Job?,
    block: suspend (WindowsGatewayCallbacks.GatewayOperation) -> Unit,
    pending: WindowsGatewayCallbacks.GatewayOperation,
) {
    try {
        previousStop?.join()
        gatewayOperationMutex.withLock {
            block(pending)
        }
    } finally {
        onFinished()
    }
}
