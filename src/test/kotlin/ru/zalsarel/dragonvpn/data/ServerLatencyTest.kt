/*
 * Checks latency measurement. After a refresh, every cached server gets a ping from a TCP connect,
 * and a closed local port yields null.
 */
package ru.zalsarel.dragonvpn.data

import java.net.InetAddress
import java.net.ServerSocket
import kotlin.test.Test
import kotlin.test.assertNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import ru.zalsarel.dragonvpn.StandIns
import ru.zalsarel.dragonvpn.core.storage.TokenStorage
import ru.zalsarel.dragonvpn.desktop.createDragonApi

/** The list's latency: TCP connects to the endpoints of the account's sing-box config. */
class ServerLatencyTest {
    @Test
    fun answeringEndpointsGetAPingAndAClosedOneNone() = runBlocking {
        StandIns.signUp(paid = true)
        val repository = ServersRepositoryImpl(createDragonApi(TokenStorage()))
        repository.refreshServers()
        // Waits up to 20 seconds for a non-empty list in which every server has pingMs.
        withTimeout(20_000) { repository.cachedServers.first { list -> list.isNotEmpty() && list.all { it.pingMs != null } } }
        // Binding port 0 and then closing the socket picks a port that nothing listens on.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        assertNull(repository.measureTcpLatency("127.0.0.1", closedPort))
    }
}
