/*
 * Tracks at most one home gateway lease through the injected claim, heartbeat and release calls,
 * with a mutex guarding every read and write of the held id. ensureReadyLease claims a lease when
 * enabled and ready, heartbeatIfHeld renews it, and releaseIfHeld gives it up. Failures of these
 * calls are treated as null replies.
 */
package ru.zalsarel.dragonvpn.core.vpn

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.zalsarel.dragonvpn.core.network.HomeGatewayLeaseResponse

class HomeGatewayLeaseCoordinator(
    private val claim: suspend () -> HomeGatewayLeaseResponse?,
    private val heartbeat: suspend (String) -> HomeGatewayLeaseResponse?,
    private val release: suspend (String) -> HomeGatewayLeaseResponse?,
) {
    private val mutex = Mutex()
    private var leaseId: String? = null

    suspend fun ensureReadyLease(enabled: Boolean, gatewayReady: Boolean): HomeGatewayLeaseResponse? {
        if (!enabled || !gatewayReady) {
            // Called before taking the lock, because releaseIfHeld locks the same mutex and Mutex
            // is not reentrant.
            releaseIfHeld()
            return null
        }
        return mutex.withLock {
            // An already held lease yields null, so a non-null result means a claim has just
            // succeeded.
            if (leaseId != null) return@withLock null
            val response = callBestEffort { claim() }
            val claimedLeaseId = response?.leaseId?.takeIf { it.isNotBlank() }
            if (response?.homeGatewayEnabled == true && claimedLeaseId != null) {
                leaseId = claimedLeaseId
                response
            } else {
                null
            }
        }
    }

    suspend fun heartbeatIfHeld(): HomeGatewayLeaseResponse? {
        return mutex.withLock {
            val currentLeaseId = leaseId ?: return@withLock null
            val response = callBestEffort { heartbeat(currentLeaseId) }
            if (response?.homeGatewayEnabled == true && response.leaseId == currentLeaseId) {
                response
            } else {
                // A failed, disabled or mismatched heartbeat drops the lease locally without
                // calling release.
                leaseId = null
                null
            }
        }
    }

    suspend fun releaseIfHeld() {
        mutex.withLock {
            val currentLeaseId = leaseId ?: return@withLock
            // The id is cleared before release runs, so a failed release still leaves no lease
            // held.
            leaseId = null
            callBestEffort { release(currentLeaseId) }
        }
    }

    suspend fun currentLeaseId(): String? = mutex.withLock { leaseId }

    /** Runs [block], returning null on any failure except cancellation, which is rethrown. */
    private suspend fun <T> callBestEffort(block: suspend () -> T): T? =
        try {
            block()
        } catch (error: CancellationException) {
            throw error
        } catch (e: Exception) {
            null
        }
}
