/*
 * Holds a home gateway lease while the gateway is Ready: it acquires or refreshes the lease, waits
 * the server-given heartbeat interval, sends a heartbeat and repeats, releasing the lease on exit
 * or cancellation.
 */
package ru.zalsarel.dragonvpn.desktop

import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import ru.zalsarel.dragonvpn.core.vpn.GatewayPhase
import ru.zalsarel.dragonvpn.core.vpn.GatewaySnapshot
import ru.zalsarel.dragonvpn.core.vpn.HomeGatewayLeaseCoordinator

internal suspend fun CoroutineScope.keepGatewayLeaseAlive(
    gatewayLeaseCoordinator: HomeGatewayLeaseCoordinator,
    gatewaySnapshot: State<GatewaySnapshot>,
) {
    // The phase is checked only on entry; later phase changes are not observed inside the loop.
    if (gatewaySnapshot.value.phase != GatewayPhase.Ready) {
        gatewayLeaseCoordinator.releaseIfHeld()
        return
    }

    // Fallback until a lease reports a positive interval: heartbeatIntervalSeconds = 15 gives
    // 15_000 ms, while 0 or less keeps the previous value.
    var intervalMillis = 30_000L
    try {
        while (isActive) {
            gatewayLeaseCoordinator.ensureReadyLease(true, true)?.let { lease ->
                if (lease.heartbeatIntervalSeconds > 0) {
                    intervalMillis = lease.heartbeatIntervalSeconds * 1_000L
                }
            }
            delay(intervalMillis)
            gatewayLeaseCoordinator.heartbeatIfHeld()?.let { lease ->
                if (lease.heartbeatIntervalSeconds > 0) {
                    intervalMillis = lease.heartbeatIntervalSeconds * 1_000L
                }
            }
        }
    } finally {
        // Release the lease even when the effect is being cancelled.
        withContext(NonCancellable) {
            gatewayLeaseCoordinator.releaseIfHeld()
        }
    }
}
