/*
 * Caches the VPN server list from the API in state flows and returns it without a network call
 * while it is under 45 seconds old; otherwise it refreshes the list under a mutex. Each successful
 * refresh or server selection publishes its list at once. It then launches a background job on an
 * IO scope that measures TCP connect latency per server through ServerLatencyResolver and merges
 * the pings back into the same flow. The loading and error flows report refresh progress, and a
 * failed refresh still returns the previous list when there is one.
 */
package ru.zalsarel.dragonvpn.data

import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.zalsarel.dragonvpn.core.network.DragonApi
import ru.zalsarel.dragonvpn.domain.models.VpnServer
import ru.zalsarel.dragonvpn.domain.repositories.ServersRepository

/**
 * canMeasureLatency goes only to the resolver, whose canMeasure check decides whether background
 * measurement runs at all.
 */
class ServersRepositoryImpl(
    private val api: DragonApi,
    canMeasureLatency: () -> Boolean = { true },
) : ServersRepository {
    companion object {
        /**
         * Age limit, in milliseconds, below which a non-empty cached list is returned without
         * calling the API.
         */
        private const val CACHE_FRESH_MS = 45_000L
    }

    // The SupervisorJob keeps one failing measurement coroutine from cancelling the scope for
    // later launches.
    private val repoScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val refreshMutex = Mutex()

    private var lastRefreshAt: Long = 0L

    private val latencyResolver = ServerLatencyResolver(
        canMeasureLatency,
        ::measureTcpLatency,
    )

    private val _cachedServers = MutableStateFlow<List<VpnServer>>(emptyList())
    val cachedServers: StateFlow<List<VpnServer>> = _cachedServers

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    override suspend fun servers(): Result<List<VpnServer>> {
        val cached = _cachedServers.value
        if (cached.isNotEmpty() && System.currentTimeMillis() - lastRefreshAt < CACHE_FRESH_MS) {
            return Result.success(cached)
        }
        // A non-empty but stale cache passes forceNetwork false, yet refreshServers still fetches
        // because its own age check fails too.
        return refreshServers(forceNetwork = cached.isEmpty())
    }

    suspend fun refreshServers(forceNetwork: Boolean = true): Result<List<VpnServer>> {
        val cached = _cachedServers.value
        if (!forceNetwork && cached.isNotEmpty() && System.currentTimeMillis() - lastRefreshAt < CACHE_FRESH_MS) {
            return Result.success(cached)
        }

        // The age check is repeated inside the lock, so callers queued behind a running refresh
        // get the list it just produced instead of fetching again.
        return refreshMutex.withLock {
            val latestCached = _cachedServers.value
            if (!forceNetwork && latestCached.isNotEmpty() && System.currentTimeMillis() - lastRefreshAt < CACHE_FRESH_MS) {
                return@withLock Result.success(latestCached)
            }

            // The loader is raised only for an empty cache, so refreshes over existing data keep
            // the list on screen.
            val showLoader = latestCached.isEmpty()
            if (showLoader) {
                _loading.value = true
            }

            try {
                val cachedById = latestCached.associateBy { it.id }

                val response = api.servers()
                val freshServers = response.servers.map { dto ->
                    val domain = dto.toDomain()
                    // A server the API returns without a ping keeps the ping measured earlier for
                    // the same id.
                    val cachedPing = cachedById[domain.id]?.pingMs
                    if (domain.pingMs == null && cachedPing != null) {
                        domain.copy(pingMs = cachedPing)
                    } else {
                        domain
                    }
                }.sortedWith(
                    compareByDescending<VpnServer> { it.isSelected }
                        .thenByDescending { it.pingMs != null }
                        .thenBy { it.pingMs }
                )

                _cachedServers.value = freshServers
                _error.value = null
                _loading.value = false
                lastRefreshAt = System.currentTimeMillis()

                // Measurement is launched and not awaited, so this result carries API or cached
                // pings only.
                repoScope.launch {
                    measureRealLatencyAndPublish(freshServers)
                }

                Result.success(freshServers)
            } catch (e: Exception) {
                _error.value = e.message
                _loading.value = false
                // On failure the error is published, but callers still get the previous list when
                // one exists.
                if (latestCached.isNotEmpty()) Result.success(latestCached) else Result.failure(e)
            }
        }
    }

    override suspend fun selectServer(serverId: Long): Result<VpnServer> {
        return try {
            val selected = api.selectServer(serverId).server.toDomain()
            val currentPing = _cachedServers.value.firstOrNull { it.id == selected.id }?.pingMs
            val selectedWithMetrics = selected.copy(pingMs = currentPing)
            // Every other server is marked unselected; load comes from the API when present,
            // otherwise from the cached entry.
            _cachedServers.value = _cachedServers.value.map {
                if (it.id == selectedWithMetrics.id) {
                    selectedWithMetrics.copy(
                        isSelected = true,
                        pingMs = currentPing,
                        loadPercent = selectedWithMetrics.loadPercent ?: it.loadPercent,
                    )
                } else {
                    it.copy(isSelected = false)
                }
            }

            repoScope.launch {
                measureRealLatencyAndPublish(_cachedServers.value)
            }

            Result.success(selectedWithMetrics)
        } catch (e: Exception) {
            _error.value = e.message
            Result.failure(e)
        }
    }

    private suspend fun measureRealLatencyAndPublish(servers: List<VpnServer>) {
        if (servers.isEmpty()) return
        if (!latencyResolver.canMeasure()) return

        // One async per server runs the measurements in parallel on the IO scope.
        val measured = servers.map { server ->
            repoScope.async {
                latencyResolver.resolve(server)
            }
        }.awaitAll()

        // An unchanged list skips the emission entirely.
        if (measured == servers) return

        val measuredById = measured.associateBy { it.id }
        // The merge maps over the current flow value rather than the snapshot, so a selection made
        // during measurement keeps its isSelected flag.
        _cachedServers.value = _cachedServers.value.map { current ->
            measuredById[current.id]?.let { current.copy(pingMs = it.pingMs) } ?: current
        }
    }

    private fun measureTcpLatency(hostValue: String?): Int? {
        val host = extractHost(hostValue) ?: return null
        // Ports are tried in order, and the first port with any successful connection decides the
        // result.
        val ports = listOf(443, 8443, 80)

        for (port in ports) {
            val samples = mutableListOf<Int>()
            // Two connection attempts are made per port, each with a 1500 ms timeout.
            repeat(2) {
                try {
                    Socket().use { socket ->
                        val start = System.nanoTime()
                        socket.connect(InetSocketAddress(host, port), 1_500)
                        val elapsedMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start).toInt()
                        samples += elapsedMs
                    }
                } catch (e: Exception) {
                    // Failed attempts are simply not counted.
                }
            }

            if (samples.isNotEmpty()) {
                // With two samples, index 1 picks the slower one: [30, 12] sorts to [12, 30] and
                // yields 30; a 2 ms result is raised to 5.
                val median = samples.sorted()[samples.size / 2]
                return median.coerceAtLeast(5)
            }
        }

        return null
    }

    private fun extractHost(hostValue: String?): String? {
        val raw = hostValue?.trim().orEmpty()
        if (raw.isBlank()) return null

        return try {
            // A bare value gets an https scheme so URI can parse the host, as in "host:8443/path"
            // becoming "host".
            val uri = if (raw.contains("://")) URI(raw) else URI("https://$raw")
            val host = uri.host
            if (host.isNullOrBlank()) null else host
        } catch (e: Exception) {
            // If parsing throws, the text before the first slash and then before the first colon
            // is used as the host.
            raw.substringBefore('/').substringBefore(':').ifBlank { null }
        }
    }
}
