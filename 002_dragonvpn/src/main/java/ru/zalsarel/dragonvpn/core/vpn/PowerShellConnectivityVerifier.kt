package ru.zalsarel.dragonvpn.core.vpn

import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URI

object PowerShellConnectivityVerifier : ConnectivityVerifier {
    private val directUrls = listOf(
        "https://www.msftconnecttest.com/connecttest.txt",
        "https://cp.cloudflare.com/generate_204",
        "https://ya.ru",
        "https://www.gstatic.com/generate_204",
    )

    /**
     * This list is empty, so verifyDirect makes only HTTP probes; any entries added here would run
     * after all direct URLs.
     */
    private val directTcpTargets = listOf<Pair<String, Int>>()

    private val proxyUrls = listOf(
        "https://www.msftconnecttest.com/connecttest.txt",
        "https://cp.cloudflare.com/generate_204",
        "https://ya.ru",
        "https://www.gstatic.com/generate_204",
    )

    /**
     * Example of the budget: if the first three probes each fail after the full 900 ms, 2700 ms
     * are spent and about 300 ms remain, so the fourth still runs with a roughly 300 ms timeout.
     */
    override fun verifyDirect(): Boolean = runUntilSuccess(
        totalTimeoutMs = 3000,
        attempts = buildList {
            directUrls.forEach { url -> add { timeoutMs -> runHttpCheck(url = url, proxyPort = null, timeoutMs = timeoutMs) } }
            directTcpTargets.forEach { (host, port) -> add { timeoutMs -> runTcpCheck(host = host, port = port, socksPort = null, timeoutMs = timeoutMs) } }
        },
    )

    /**
     * With 3500 ms, three probes that each fail after 900 ms leave about 800 ms for the fourth
     * URL.
     */
    override fun verifyViaProxy(proxyPort: Int): Boolean = runUntilSuccess(
        totalTimeoutMs = 3500,
        attempts = proxyUrls.map { url -> { timeoutMs -> runHttpCheck(url = url, proxyPort = proxyPort, timeoutMs = timeoutMs) } },
    )

    internal fun directProbeUrlsForTests(): List<String> = directUrls

    internal fun directTcpTargetsForTests(): List<Pair<String, Int>> = directTcpTargets

    internal fun proxyProbeUrlsForTests(): List<String> = proxyUrls

    /**
     * Any failure returns false, including a malformed URL, unknown host, refused connection or
     * timeout.
     */
    private fun runHttpCheck(url: String, proxyPort: Int?, timeoutMs: Int): Boolean {
        return runCatching {
            val connection = openConnection(url, proxyPort)
            connection.requestMethod = "GET"
            connection.instanceFollowRedirects = true
            connection.connectTimeout = timeoutMs
            connection.readTimeout = timeoutMs
            connection.setRequestProperty("User-Agent", "DraconVPN-Desktop/1.0")
            connection.connect()
            // Reading responseCode waits for the response headers, bounded by readTimeout.
            val status = connection.responseCode
            connection.disconnect()
            status in 200..399 || status == 204
        }.getOrDefault(false)
    }

    /**
     * Only opens the TCP connection and sends nothing; use closes the socket even when connect
     * throws.
     */
    private fun runTcpCheck(host: String, port: Int, socksPort: Int?, timeoutMs: Int): Boolean {
        return runCatching {
            val address = InetSocketAddress(host, port)
            val socket = if (socksPort != null) {
                java.net.Socket(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", socksPort)))
            } else {
                Socket()
            }
            socket.use { it.connect(address, timeoutMs) }
            true
        }.getOrDefault(false)
    }

    // Tries the attempts in order under one shared deadline; each attempt gets at most 900 ms.
    private fun runUntilSuccess(totalTimeoutMs: Int, attempts: List<(Int) -> Boolean>): Boolean {
        val deadline = System.currentTimeMillis() + totalTimeoutMs
        attempts.forEach { check ->
            val remaining = (deadline - System.currentTimeMillis()).toInt()
            // Once fewer than 250 ms remain, the remaining attempts are skipped and the result is
            // false.
            if (remaining < 250) return false
            if (check(remaining.coerceAtMost(900))) return true
        }
        return false
    }

    /**
     * A null port gives Proxy.NO_PROXY, so the request also ignores any system-wide proxy
     * selection.
     */
    private fun openConnection(url: String, proxyPort: Int?): HttpURLConnection {
        val targetUrl = URI(url).toURL()
        val proxy = proxyPort?.let { port ->
            Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", port))
        } ?: Proxy.NO_PROXY
        return targetUrl.openConnection(proxy) as HttpURLConnection
    }
}
