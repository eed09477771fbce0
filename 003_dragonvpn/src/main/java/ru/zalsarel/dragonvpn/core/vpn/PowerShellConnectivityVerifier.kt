/*
 * Checks internet reachability either directly or through a local proxy on 127.0.0.1. It uses HTTP
 * GET probes and, for the direct case, TCP connects to fixed IP addresses on port 443. Each public
 * check builds a list of attempt functions that take a timeout and passes them to runUntilSuccess,
 * which runs them in order and stops at the first success or when the shared budget runs low. Any
 * exception inside an attempt counts as a failure, so the checks return false rather than throw.
 */
package ru.zalsarel.dragonvpn.core.vpn

import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URI

object PowerShellConnectivityVerifier : ConnectivityVerifier {
    private val directProbeUrls = listOf(
        "https://www.msftconnecttest.com/connecttest.txt",
        "https://cp.cloudflare.com/generate_204",
        "https://ya.ru",
        "https://www.gstatic.com/generate_204",
    )

    /**
     * Literal IP addresses need no DNS lookup, so these connects can succeed when name resolution
     * fails.
     */
    private val directTcpProbeTargets = listOf(
        "1.1.1.1" to 443,
        "8.8.8.8" to 443,
        "77.88.8.8" to 443,
    )

    private val proxyProbeUrls = listOf(
        "https://www.msftconnecttest.com/connecttest.txt",
        "https://cp.cloudflare.com/generate_204",
        "https://ya.ru",
        "https://www.gstatic.com/generate_204",
    )

    /**
     * HTTP probes run before the TCP targets, all within 3000 ms; if each of the first three
     * attempts used a full 900 ms, the fourth would get about 300 ms and the loop would stop
     * before reaching the TCP targets.
     */
    override fun verifyDirect(): Boolean = buildList<(Int) -> Boolean> {
        directProbeUrls.forEach { url ->
            add { timeoutMs -> runHttpCheck(url, null, timeoutMs) }
        }
        directTcpProbeTargets.forEach { (host, port) ->
            add { timeoutMs -> runTcpCheck(host, port, null, timeoutMs) }
        }
    }.let { attempts ->
        runUntilSuccess(3000, attempts)
    }

    override fun verifyViaProxy(proxyPort: Int): Boolean = runUntilSuccess(
        totalTimeoutMs = 3500,
        attempts = proxyProbeUrls.map { url ->
            { timeoutMs: Int -> runHttpCheck(url, proxyPort, timeoutMs) }
        },
    )

    internal fun directProbeUrlsForTests(): List<String> = directProbeUrls

    internal fun proxyProbeUrlsForTests(): List<String> = proxyProbeUrls

    private fun runHttpCheck(url: String, proxyPort: Int?, timeoutMs: Int): Boolean {
        return runCatching {
            openConnection(url, proxyPort).run {
                requestMethod = "GET"
                instanceFollowRedirects = true
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                setRequestProperty("User-Agent", "DraconVPN-Desktop/1.0")
                connect()
                val status = responseCode
                disconnect()
                // Redirects are followed, so this is the final status; any 2xx or 3xx code counts
                // as reachable.
                status in 200..399 || status == 204
            }
        }.getOrDefault(false)
    }

    private fun runTcpCheck(host: String, port: Int, proxyPort: Int?, timeoutMs: Int): Boolean {
        return runCatching {
            val target = InetSocketAddress(host, port)
            val socket = if (proxyPort != null) {
                Socket(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", proxyPort)))
            } else {
                Socket()
            }
            socket.use {
                it.connect(target, timeoutMs)
                true
            }
        }.getOrDefault(false)
    }

    // Tries each attempt in order within a shared time budget; each attempt gets at most 900 ms.
    private fun runUntilSuccess(totalTimeoutMs: Int, attempts: List<(Int) -> Boolean>): Boolean {
        val deadline = System.currentTimeMillis() + totalTimeoutMs
        for (attempt in attempts) {
            val remaining = (deadline - System.currentTimeMillis()).toInt()
            // With fewer than 250 ms left, the loop ends instead of starting an attempt that has
            // too little time.
            if (remaining < 250) break
            if (attempt(remaining.coerceAtMost(900))) return true
        }
        return false
    }

    private fun openConnection(url: String, proxyPort: Int?): HttpURLConnection {
        val target = URI(url).toURL()
        val proxy = if (proxyPort != null) {
            Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", proxyPort))
        } else {
            Proxy.NO_PROXY
        }
        return target.openConnection(proxy) as HttpURLConnection
    }
}
