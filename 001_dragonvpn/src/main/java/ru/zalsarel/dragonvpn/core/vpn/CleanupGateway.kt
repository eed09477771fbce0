/*
 * Stops the gateway: waits for the prior stop and all pending operations, then under the mutex
 * clears the prepared state and stops the agent, passing success or a reason to onResult;
 * onFinished runs whatever happens.
 */
package ru.zalsarel.dragonvpn.core.vpn

import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.sync.withLock

internal suspend fun WindowsGatewayCallbacks.cleanupGateway(
    previousStop: Job?,
    enableDispatched: Boolean,
    pending: List<WindowsGatewayCallbacks.GatewayOperation>,
    onResult: (Boolean, String?) -> Unit,
) {
    try {
        previousStop?.join()
        if (enableDispatched) {
            requestAgentStop()
        }
        // Joining the pending jobs before taking the lock lets every queued operation finish
        // before the prepared state is cleared.
        pending.map { it.job }.joinAll()
        val result = gatewayOperationMutex.withLock {
            preparedUpstream = null
            preparedSettingsKey = null
            requestAgentStop()
        }
        result.fold(
            onSuccess = { onResult(true, null) },
            onFailure = { error -> onResult(false, safeReason(error)) },
        )
    } finally {
        onFinished()
    }
}
