/*
 * Checks the home-gateway lease that HomeGatewayLeaseCoordinator holds, with claim, heartbeat and
 * release bound to one API client, so the coordinator's view can be compared with what
 * homeGatewayStatus reports. The first test runs keepGatewayLeaseAlive with a Ready snapshot in a
 * background coroutine, waits for it to claim, and expects cancelling it to release the lease. The
 * second test covers three cases: an unpaid account, a lease released behind the coordinator's
 * back, and keep-alive under the Disabled phase.
 */
package ru.zalsarel.dragonvpn.desktop

import androidx.compose.runtime.mutableStateOf
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import ru.zalsarel.dragonvpn.StandIns
import ru.zalsarel.dragonvpn.core.storage.TokenStorage
import ru.zalsarel.dragonvpn.core.vpn.GatewayPhase
import ru.zalsarel.dragonvpn.core.vpn.GatewaySnapshot
import ru.zalsarel.dragonvpn.core.vpn.HomeGatewayLeaseCoordinator

/** The home-gateway lease as the app shell keeps it, on the backend stand-in. */
class GatewayLeaseTest {
    /**
     * The let ignores the value of StandIns.backendUrl, so only reading it before the client is
     * built matters here.
     */
    private val api = StandIns.backendUrl.let { createDragonApi(TokenStorage()) }
    private val coordinator = HomeGatewayLeaseCoordinator(
        claim = ClaimGatewayLeaseAction(api)::invoke,
        heartbeat = HeartbeatGatewayLeaseAction(api)::invoke,
        release = ReleaseGatewayLeaseAction(api)::invoke,
    )

    @Test
    fun leaseIsHeldWhileReadyKeptByHeartbeatAndReleased() = runBlocking {
        StandIns.signUp(paid = true)
        // Keep-alive runs in its own Default-dispatcher scope rather than as a child of
        // runBlocking, so the test can poll alongside it and later cancel it explicitly.
        val keepAlive = CoroutineScope(Dispatchers.Default).launch {
            keepGatewayLeaseAlive(coordinator, mutableStateOf(GatewaySnapshot(GatewayPhase.Ready)))
        }
        // Polls every 50 ms until a lease id appears; if none appears within 10 s, withTimeout
        // fails the test.
        val leaseId = withTimeout(10_000) {
            var id = coordinator.currentLeaseId()
            while (id == null) id = coordinator.currentLeaseId().also { delay(50) }
            id
        }
        // One id must agree in three places: the backend, a heartbeat's answer, and the
        // coordinator after that heartbeat.
        assertEquals(leaseId, api.homeGatewayStatus().leaseId)
        assertEquals(leaseId, coordinator.heartbeatIfHeld()?.leaseId)
        assertEquals(leaseId, coordinator.currentLeaseId())

        // cancelAndJoin waits for the keep-alive coroutine to end, and the asserts after it expect
        // the lease to be gone both locally and on the server by then.
        keepAlive.cancelAndJoin()
        assertNull(coordinator.currentLeaseId())
        assertNull(api.homeGatewayStatus().leaseId)
    }

    @Test
    fun leaseRulesWithoutSubscriptionAndWhenTheServerDropsIt() = runBlocking {
        StandIns.signUp()
        assertFalse(api.homeGatewayStatus().homeGatewayEnabled)
        // An unpaid account has the home gateway disabled, so no lease is claimed even with both
        // flags true.
        assertNull(coordinator.ensureReadyLease(enabled = true, gatewayReady = true))
        assertNull(coordinator.currentLeaseId())

        // A lease the server no longer has is dropped at the heartbeat and claimed anew.
        StandIns.signUp(paid = true)
        val first = assertNotNull(coordinator.ensureReadyLease(enabled = true, gatewayReady = true)?.leaseId)
        // Releasing directly through the API leaves the coordinator with a stale id. The heartbeat
        // then returns null and clears it, and the next ensureReadyLease claims a different id.
        assertTrue(api.releaseHomeGateway(first).released)
        assertNull(coordinator.heartbeatIfHeld())
        assertNull(coordinator.currentLeaseId())
        val second = assertNotNull(coordinator.ensureReadyLease(enabled = true, gatewayReady = true)?.leaseId)
        assertTrue(first != second)

        // Outside Ready the keep-alive releases the lease and claims none.
        coordinator.keepAliveOutsideReady()
        assertNull(coordinator.currentLeaseId())
        assertNull(api.homeGatewayStatus().leaseId)
    }

    /**
     * Runs keep-alive with a Disabled snapshot and joins it, so this relies on the loop ending by
     * itself after releasing any held lease.
     */
    private suspend fun HomeGatewayLeaseCoordinator.keepAliveOutsideReady() = CoroutineScope(Dispatchers.Default).launch {
        keepGatewayLeaseAlive(this@keepAliveOutsideReady, mutableStateOf(GatewaySnapshot(GatewayPhase.Disabled)))
    }.join()
}
