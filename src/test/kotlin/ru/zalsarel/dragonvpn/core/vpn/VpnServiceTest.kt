package ru.zalsarel.dragonvpn.core.vpn

import java.io.File
import java.util.Collections
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.zalsarel.dragonvpn.StandIns
import ru.zalsarel.dragonvpn.core.storage.TokenStorage
import ru.zalsarel.dragonvpn.desktop.createDragonApi

/** VpnService built as the app shell builds it, against the backend, host, engine and agent stand-ins. */
class VpnServiceTest {
    companion object {
        private val api by lazy { StandIns.backendUrl.let { createDragonApi(TokenStorage()) } }

        /** A new account whose payment the stand-in's control route marks paid. */
        private val paidAccount: String by lazy {
            runBlocking {
                val token = signUp()
                val plan = api.plans().plans.first()
                val payment = api.createPayment(plan.code)
                // The control route marks the payment succeeded, so the account counts as paid.
                StandIns.control("payments/${payment.paymentId}/succeed")
                token
            }
        }

        /** Registers at the backend and keeps the token as the program does; returns it as a restart reads it. */
        private suspend fun signUp(): String {
            val token = checkNotNull(api.register(null, "vpn-${System.nanoTime()}", "stand-in-password").token)
            TokenStorage().saveTokens(token)
            // Reads the token back through a fresh TokenStorage, as a restart would.
            return checkNotNull(TokenStorage().getSessionToken())
        }
    }

    private fun CoroutineScope.recordStatuses(service: VpnService): List<VpnStatus> {
        val seen = Collections.synchronizedList(mutableListOf<VpnStatus>())
        // Unconfined runs the collector in the caller's thread until it first suspends, so it
        // subscribes before launch returns and sees the current status. The synchronized list
        // tolerates appends from other threads.
        launch(Dispatchers.Unconfined) { service.status.collect { seen += it } }
        return seen
    }

    private fun assertConnectedThenDisconnected(seen: List<VpnStatus>) {
        // Collapses consecutive repeats. [Disconnected, Connecting, Connecting, Connected,
        // Disconnected] becomes four steps with indexes 1, 2 and 3, which pass; a missing
        // Connecting gives -1 and fails.
        val steps = seen.toList().fold(listOf<VpnStatus>()) { acc, s -> if (acc.lastOrNull() == s) acc else acc + s }
        val connecting = steps.indexOf(VpnStatus.Connecting)
        val connected = steps.indexOfFirst { it == VpnStatus.Connected || it == VpnStatus.ConnectedWithWarnings }
        val disconnected = steps.lastIndexOf(VpnStatus.Disconnected)
        assertTrue(connecting in 0 until connected && connected < disconnected, "statuses: $steps")
    }

    private fun connectAndDisconnect(service: VpnService) = runBlocking {
        TokenStorage().saveTokens(paidAccount)
        val watcher = CoroutineScope(Job())
        val seen = watcher.recordStatuses(service)
        val connected = service.connect()
        assertTrue(connected.isSuccess, "connect: ${connected.exceptionOrNull()?.message}; ${service.lastError}")
        assertTrue(service.status.value.isConnectedState(), "status ${service.status.value}")
        service.disconnect()
        assertEquals(VpnStatus.Disconnected, service.status.value)
        // A clean disconnect leaves no error behind.
        assertNull(service.lastError)
        // The watcher is stopped before checking, so the list no longer grows; the check also
        // copies it.
        watcher.cancel()
        assertConnectedThenDisconnected(seen)
    }

    @Test
    fun connectsAndDisconnectsThroughTheAgent() {
        StandIns.agentPipe
        connectAndDisconnect(VpnService(VpnConfigProvider(api), agentClient = WindowsAgentClient(WindowsNamedPipeTransport())))
    }

    @Test
    fun connectsAndDisconnectsThroughTheLocalEngineWithoutAgent() {
        connectAndDisconnect(VpnService(VpnConfigProvider(api)))
    }

    @Test
    fun failedStartShowsTheMappedError() = runBlocking {
        TokenStorage().saveTokens(paidAccount)
        // No bundled engine anywhere the program looks.
        val resources = System.clearProperty("compose.application.resources.dir")
        try {
            val service = VpnService(VpnConfigProvider(api))
            assertTrue(service.connect().isFailure)
            assertEquals(VpnStatus.MissingDependency, service.status.value)
            // The shown error must equal the mapper's text for a missing sing-box.exe.
            assertEquals(EngineErrorMapper.humanize("sing-box.exe is missing"), service.lastError)
            assertEquals("В установке отсутствует компонент VPN. Переустановите Dracon VPN, чтобы восстановить его.", service.lastError)
        } finally {
            System.setProperty("compose.application.resources.dir", resources)
        }
    }

    @Test
    fun savedTokenSurvivesARestart() = runBlocking {
        val token = signUp()
        // Reads the saved file directly to check that the raw token does not appear in it.
        val stored = File(System.getenv("LOCALAPPDATA"), "DraconVPN\\secure/session.json").readText()
        assertFalse(token in stored, "the token is stored protected")
        assertEquals(token, TokenStorage().getSessionToken())
        // me() succeeds with the reloaded token. The trailing Unit keeps the test's return type
        // Unit.
        api.me()
        Unit
    }

    @Test
    fun runtimeConfigKeepsListAndStringRuleFormsAndResolvesServersOutsideTheCustomDns() {
        // The remote config already has a sniff rule with inbound as a list and a direct rule with
        // ip_cidr as a plain string.
        val remote = """{"dns":{"servers":[{"tag":"remote","type":"udp","server":"192.0.2.1"}]},
            "inbounds":[{"type":"tun","tag":"tun-in","sniff":true}],
            "outbounds":[{"type":"vless","tag":"proxy","server":"192.0.2.10","server_port":443}],
            "route":{"rules":[{"inbound":["tun-in"],"action":"sniff"},{"ip_cidr":"192.0.2.10/32","outbound":"direct"}]}}"""
        val config = SingboxConfigBuilder.buildDesktopRuntimeConfig(
            remote, "sing-box.log", VpnFeatureSettings(customDnsServers = listOf("192.0.2.53")),
        )
        val route = Json.parseToJsonElement(config).jsonObject["route"]!!.jsonObject
        // Both forms are recognized, so the builder adds no rules of its own next to these two.
        assertEquals(2, route["rules"]!!.jsonArray.size, "no rule is added for what the config already has")
        // Domains are resolved by the config's remote DNS server, not by the custom 192.0.2.53.
        assertEquals("remote", route["default_domain_resolver"]!!.jsonPrimitive.content)
    }
}
