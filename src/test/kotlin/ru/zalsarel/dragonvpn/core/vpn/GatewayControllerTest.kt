package ru.zalsarel.dragonvpn.core.vpn

import java.io.File
import kotlin.jvm.internal.Ref
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import ru.zalsarel.dragonvpn.StandIns
import ru.zalsarel.dragonvpn.core.storage.TokenStorage
import ru.zalsarel.dragonvpn.desktop.createDragonApi

/** GatewayController with WindowsGatewayCallbacks as the app shell builds them, on the agent, helper and host stand-ins. */
class GatewayControllerTest {
    companion object {
        private val api by lazy { StandIns.backendUrl.let { createDragonApi(TokenStorage()) } }
        /**
         * Created once and shared by both tests, with its first payment marked paid.
         */
        private val paidAccount by lazy { StandIns.signUp(paid = true) }

        /** The helper app stand-in, already running, so the launch script finds it as a started helper. */
        private val helperPipe: String by lazy {
            val pipe = File(StandIns.root, "target/test-home/pipes/DraconVpn.HomeGateway.Helper.v1").apply { delete() }.path
            val process = ProcessBuilder("python3", File(StandIns.root, "stubs/agent/agent.py").path, "--helper-pipe", pipe)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            // Blocks on the first stdout line and fails unless it is READY.
            check(process.inputStream.bufferedReader().readLine() == "READY") { "helper stand-in did not start" }
            pipe.also { System.setProperty("dragonvpn.gateway.helper.pipe", it) }
        }

        private val settings = GatewaySettings(ssid = "Living room TV", wifiPassword = "tv-password-1", configured = true)
    }

    private val scope = CoroutineScope(Job())
    private val agentClient by lazy { StandIns.agentPipe.let { WindowsAgentClient(WindowsNamedPipeTransport()) } }
    /**
     * These are filled in right after construction. The callback lambdas read them only when
     * called, which breaks the cycle between controller, callbacks and VPN service.
     */
    private val vpnServiceRef = Ref.ObjectRef<VpnService>()
    private val controllerRef = Ref.ObjectRef<GatewayController>()
    /**
     * onCapabilityResult adds the VPN's current connected state and turns a null attempt id into
     * 0. The controller therefore judges readiness by the live tunnel, not by the flag passed to
     * setup.
     */
    private val controller = GatewayController(
        WindowsGatewayCallbacks(
            scope = scope,
            agentClient = agentClient,
            onCapabilityResult = { ready, reason, attemptId ->
                controllerRef.element.onCapabilityResult(
                    ready, reason, attemptId ?: 0L, vpnServiceRef.element.status.value.isConnectedState(),
                )
            },
            onStartResult = { running, upstreamKind, downstreamKind, reason, attemptId ->
                controllerRef.element.onStartResult(running, upstreamKind, downstreamKind, reason, attemptId)
            },
            onStopResult = { stopped, reason, attemptId -> controllerRef.element.onStopResult(stopped, reason, attemptId) },
        ),
    ).also { controllerRef.element = it }
    private val vpnService = VpnService(VpnConfigProvider(api), agentClient = agentClient, gatewayController = controller)
        .also { vpnServiceRef.element = it }

    @AfterTest
    fun tearDown() = runBlocking {
        vpnService.disconnect()
        scope.cancel()
    }

    private fun connectVpn() = runBlocking {
        helperPipe
        TokenStorage().saveTokens(paidAccount)
        assertTrue(vpnService.connect().isSuccess, "connect: ${vpnService.lastError}")
    }

    /** The next phase at which the controller rests, after setup or disable started an operation. */
    private fun settled(): GatewaySnapshot = runBlocking {
        withTimeout(30_000) {
            // Takes the first snapshot outside Checking, Starting and Stopping, or fails with a
            // timeout after 30 seconds.
            controller.state.first { it.phase !in setOf(GatewayPhase.Checking, GatewayPhase.Starting, GatewayPhase.Stopping) }
        }
    }

    @Test
    fun setupRunsToReadyAndDisableTurnsItOff() {
        connectVpn()
        // Passes the real tunnel state, as the program would.
        controller.setup(settings, tunnelReady = vpnService.status.value.isConnectedState())
        val ready = settled()
        assertEquals(GatewayPhase.Ready, ready.phase, "reason ${ready.reason}")
        assertEquals("ethernet", ready.upstreamKind)
        assertEquals("ready", runBlocking { agentClient.gatewayStatus().getOrThrow().gatewayStatus?.phase })

        controller.disable()
        assertEquals(GatewayPhase.Disabled, settled().phase)
        assertEquals("disabled", runBlocking { agentClient.gatewayStatus().getOrThrow().gatewayStatus?.phase })
    }

    @Test
    fun gatewayWaitsForTheTunnelAndStopsWhenItGoesBad() {
        helperPipe
        // The program sees no tunnel: the controller waits for the VPN without starting anything.
        controller.setup(settings, tunnelReady = false)
        // Read at once: with no tunnel, the phase is set without any async operation.
        assertEquals(GatewayPhase.WaitingForVpn, controller.state.value.phase)

        // The tunnel is asked again once the helper is ready: gone by then, nothing is started.
        controller.setup(settings, tunnelReady = true)
        // The capability callback sees the VPN is not connected, so the controller stays in
        // WaitingForVpn.
        assertEquals(GatewayPhase.WaitingForVpn, settled().phase)
        assertEquals("disabled", runBlocking { agentClient.gatewayStatus().getOrThrow().gatewayStatus?.phase })

        // A tunnel that goes bad under a running gateway stops it and blocks it.
        connectVpn()
        controller.setup(settings, tunnelReady = true)
        assertEquals(GatewayPhase.Ready, settled().phase)
        // agentOwnsCleanup=false leaves stopping the gateway to the controller.
        vpnService.notifyGatewayTunnelUnavailable("tunnel_health_check_failed", agentOwnsCleanup = false)
        val blocked = settled()
        assertEquals(GatewayPhase.Blocked, blocked.phase)
        assertEquals("tunnel_unhealthy", blocked.reason)

        // When the agent owns the tunnel it stops the gateway itself, and the status sync follows it.
        controller.setup(settings, tunnelReady = true)
        assertEquals(GatewayPhase.Ready, settled().phase)
        runBlocking { vpnService.disconnect() }
        val remote = runBlocking { agentClient.gatewayStatus().getOrThrow().gatewayStatus }
        // The agent's reported status is fed to the controller, which adopts its disabled phase.
        controller.syncFromAgent(checkNotNull(remote))
        assertEquals(GatewayPhase.Disabled, controller.state.value.phase)
    }
}
