/*
 * Checks how HomeGatewayPresentationFactory.from turns a GatewaySnapshot, plus the
 * feature-available and tunnel-ready flags, into the gateway card's action, label, tone, progress
 * flag, message and release notice. Every case except one goes through present, which fills only
 * the phase and reason of the snapshot. The tests walk GatewayPhase.entries, so adding a phase
 * makes eachPhaseOffersItsAction fail until the expected map covers it.
 */
package ru.zalsarel.dragonvpn.screens

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import ru.zalsarel.dragonvpn.core.vpn.GatewayPhase
import ru.zalsarel.dragonvpn.core.vpn.GatewaySnapshot

class HomeGatewayPresentationFactoryTest {
    /**
     * Defaults give the ordinary case: the feature available and the tunnel up. Only phase and
     * reason reach the snapshot, and its other fields keep their defaults.
     */
    private fun present(phase: GatewayPhase, reason: String? = null, available: Boolean = true, tunnelReady: Boolean = true) =
        HomeGatewayPresentationFactory.from(GatewaySnapshot(phase, reason = reason), available, tunnelReady)

    @Test
    fun eachPhaseOffersItsAction() {
        // getValue below throws for any phase missing from this map, so the map must list every
        // GatewayPhase entry.
        val expected = mapOf(
            GatewayPhase.Disabled to HomeGatewayPrimaryAction.Configure,
            GatewayPhase.WaitingForVpn to HomeGatewayPrimaryAction.Configure,
            GatewayPhase.Checking to HomeGatewayPrimaryAction.CancelStart,
            GatewayPhase.Starting to HomeGatewayPrimaryAction.CancelStart,
            GatewayPhase.Stopping to HomeGatewayPrimaryAction.None,
            GatewayPhase.Ready to HomeGatewayPrimaryAction.Disable,
            GatewayPhase.Blocked to HomeGatewayPrimaryAction.Retry,
            GatewayPhase.Unsupported to HomeGatewayPrimaryAction.Retry,
            GatewayPhase.Error to HomeGatewayPrimaryAction.Retry,
        )
        GatewayPhase.entries.forEach { phase ->
            val presentation = present(phase)
            assertEquals(expected.getValue(phase), presentation.action, "$phase")
            // Progress shows for the three transitional phases only: Starting gives true, Ready
            // gives false.
            assertEquals(phase in setOf(GatewayPhase.Checking, GatewayPhase.Starting, GatewayPhase.Stopping), presentation.showProgress, "$phase")
            // With no reason, Stopping is the only phase whose button is disabled; the stuck case
            // in the last test shows a reason re-enabling it.
            assertEquals(phase != GatewayPhase.Stopping, presentation.actionEnabled, "$phase")
            // With the feature available, no phase carries a release notice.
            assertNull(presentation.releaseNotice)
        }
        assertEquals("Настроить", present(GatewayPhase.Disabled).actionLabel)
        assertEquals("Отменить", present(GatewayPhase.Checking).actionLabel)
        assertEquals("Отключить", present(GatewayPhase.Ready).actionLabel)
        assertEquals(HomeGatewayTone.Success, present(GatewayPhase.Ready).tone)
        assertEquals(HomeGatewayTone.Error, present(GatewayPhase.Error).tone)
    }

    @Test
    fun unavailableFeatureStillLetsARunningGatewayStop() {
        GatewayPhase.entries.forEach { phase ->
            val presentation = present(phase, available = false)
            assertNotNull(presentation.releaseNotice, "$phase")
            // When the feature is unavailable, only Disable and CancelStart stay enabled, so a
            // running or starting gateway can still be stopped; for example, Disabled keeps
            // Configure but disabled.
            val stopAction = presentation.action in setOf(HomeGatewayPrimaryAction.Disable, HomeGatewayPrimaryAction.CancelStart)
            assertEquals(stopAction, presentation.actionEnabled, "$phase")
        }
    }

    @Test
    fun messagesFollowTheTunnelTheClientsAndTheReason() {
        assertTrue("подключите VPN" in present(GatewayPhase.Disabled, tunnelReady = false).message)
        // Built directly because present has no parameters for upstreamKind or clientCount.
        val ready = HomeGatewayPresentationFactory.from(
            GatewaySnapshot(GatewayPhase.Ready, upstreamKind = "ethernet", clientCount = 2), true, true,
        )
        assertEquals("Подключено устройств: 2", ready.badge)
        // The lowercase upstreamKind "ethernet" appears capitalised in the message.
        assertTrue("Ethernet" in ready.message)
        val blocked = present(GatewayPhase.Blocked, reason = "tunnel_unhealthy")
        // The message carries both the readable text and the raw reason code.
        assertTrue("Защищённое соединение прервалось" in blocked.message && "tunnel_unhealthy" in blocked.message)
        assertTrue("gateway_helper_not_installed" in present(GatewayPhase.Error, reason = "gateway_helper_not_installed").message)
        // A stop that failed, or a start left to clean up, can only be sent again with Disable.
        val stuck = present(GatewayPhase.Stopping, reason = "gateway_start_unconfirmed")
        assertEquals(HomeGatewayPrimaryAction.Disable, stuck.action)
        assertTrue(stuck.actionEnabled)
        // Unlike a plain Stopping, this reason turns the spinner off.
        assertFalse(stuck.showProgress)
    }
}
