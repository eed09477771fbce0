/*
 * Keeps an in-memory list of VPN servers fetched from DragonApi and exposes it, along with loading
 * and error flags, as state flows. servers() returns the cached list while it is non-empty and
 * less than 45 seconds old; otherwise it calls refreshServers. refreshServers fetches under a
 * mutex, carries earlier pings over by id, sorts the list and publishes it. After each refresh or
 * selection, a coroutine on repoScope measures TCP connect latency through ServerLatencyResolver
 * and writes only pingMs back into the current cache, matched by id.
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

class ServersRepositoryImpl(
    private val api: DragonApi,
    canMeasureLatency: () -> Boolean = { true },
) : ServersRepository {
    // SupervisorJob means one failed measurement coroutine does not cancel the others. Coroutines
    // launched here are not tied to any caller's lifetime.
    private val repoScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val refreshMutex = Mutex()
    // Time of the last successful fetch. It is 0 until the first one and is written only while the
    // mutex is held.
    private var lastRefreshAt: Long = 0L

    private val latencyResolver = ServerLatencyResolver(
        canMeasureLatency = canMeasureLatency,
        measureLatency = { hostValue ->
            measureTcpLatency(hostValue)
        },
    )

    private val _cachedServers = MutableStateFlow<List<VpnServer>>(emptyList())
    val cachedServers: StateFlow<List<VpnServer>> = _cachedServers

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    override suspend fun servers(): Result<List<VpnServer>> {
        val cached = _cachedServers.value
        // Example: refreshed at 100000 ms and asked at 130000 gives 30000, under 45000, so the
        // cache is returned; asked at 150000, it refreshes. Passing false for a stale non-empty
        // cache lets the locked re-check skip the fetch if a concurrent caller already refreshed.
        val freshEnough = cached.isNotEmpty() && (System.currentTimeMillis() - lastRefreshAt) < 45_000
        return if (freshEnough) {
            Result.success(cached)
        } else {
            refreshServers(forceNetwork = cached.isEmpty())
        }
    }

    suspend fun refreshServers(forceNetwork: Boolean = true): Result<List<VpnServer>> {
        // Refreshes are serialized by the mutex; the cache is re-checked once the lock is held.
        val cached = _cachedServers.value
        // Lock-free fast path; the same test is repeated below once the lock is held.
        if (!forceNetwork && cached.isNotEmpty() && (System.currentTimeMillis() - lastRefreshAt) < 45_000) {
            return Result.success(cached)
        }
        return refreshMutex.withLock {
            val latestCached = _cachedServers.value
            // While this caller waited for the lock, another refresh may have filled the cache.
            if (!forceNetwork && latestCached.isNotEmpty() && (System.currentTimeMillis() - lastRefreshAt) < 45_000) {
                return Result.success(latestCached)
            }
            // The loading flag is raised only when there is no list to show, so refreshing an
            // existing list keeps it on screen silently.
            val shouldShowLoading = latestCached.isEmpty()
            if (shouldShowLoading) {
                _loading.value = true
            }
            return try {
                val cachedById = latestCached.associateBy { it.id }
                val dto = api.servers()
                // When the API sends no ping, the previous ping for that id is kept until
                // background measurement replaces it. The list is then ordered selected first,
                // then recommended, then by name.
                val fresh = dto.servers
                    .map { item ->
                        val mapped = item.toDomain()
                        val cachedItem = cachedById[mapped.id]
                        val cachedPing = cachedItem?.pingMs
                        if (mapped.pingMs == null && cachedPing != null) mapped.copy(pingMs = cachedPing) else mapped
                    }
                    .sortedWith(
                        compareByDescending<VpnServer> { it.isSelected }
                            .thenByDescending { it.isRecommended }
                            .thenBy { it.name },
                    )

                _cachedServers.value = fresh
                _error.value = null
                _loading.value = false
                lastRefreshAt = System.currentTimeMillis()
                // Measure latency in the background
                repoScope.launch {
                    // Not awaited: the caller gets the list at once and pings arrive later through
                    // cachedServers.
                    measureRealLatencyAndPublish(fresh)
                }
                Result.success(fresh)
            } catch (ex: Exception) {
                _error.value = ex.message
                _loading.value = false
                // A failed fetch still reports success with the previous list, while the error
                // flow carries the message; failure is returned only when nothing was cached.
                if (latestCached.isNotEmpty()) Result.success(latestCached) else Result.failure(ex)
            }
        }
    }

    override suspend fun selectServer(serverId: Long): Result<VpnServer> {
        return try {
            val server = api.selectServer(serverId).server.toDomain()
            val previous = _cachedServers.value.firstOrNull { it.id == server.id }
            val ping = previous?.pingMs
            // The cached ping overrides whatever ping the API returned, and is null if the server
            // was not cached.
            val selected = server.copy(pingMs = ping)
            // Only the matching id is marked selected and every other entry is cleared. If the id
            // is not cached, nothing ends up selected and the list is not extended.
            _cachedServers.value = _cachedServers.value.map {
                if (it.id == selected.id) {
                    selected.copy(isSelected = true, pingMs = ping, loadPercent = selected.loadPercent ?: it.loadPercent)
                } else {
                    it.copy(isSelected = false)
                }
            }
            repoScope.launch {
                measureRealLatencyAndPublish(_cachedServers.value)
            }
            Result.success(selected)
        } catch (ex: Exception) {
            _error.value = ex.message
            Result.failure(ex)
        }
    }

    private suspend fun measureRealLatencyAndPublish(servers: List<VpnServer>) {
        if (servers.isEmpty() || !latencyResolver.canMeasure()) return
        // Every server is measured concurrently on the IO-backed scope.
        val measured = servers.map { server ->
            repoScope.async {
                latencyResolver.resolve(server)
            }
        }.awaitAll()
        // An unchanged result publishes nothing.
        if (measured == servers) return
        val measuredById = measured.associateBy { it.id }
        // The merge goes into the current cache rather than the snapshot, so a selection made
        // during measurement survives; ids no longer cached are dropped.
        _cachedServers.value = _cachedServers.value.map { current ->
            measuredById[current.id]?.let { current.copy(pingMs = it.pingMs) } ?: current
        }
    }

    // Ports are tried in order, each with two 1500 ms connect attempts, and the first port with
    // any success decides the result. With two samples the upper one is taken: [40, 52] gives 52,
    // and 2 is raised to 5. If every attempt fails, the result is null.
    private fun measureTcpLatency(hostValue: String?): Int? {
        val host = extractHost(hostValue) ?: return null
        val ports = listOf(443, 8443, 80)
        for (port in ports) {
            val values = buildList {
                repeat(2) {
                    try {
                        Socket().use { socket ->
                            val startedAt = System.nanoTime()
                            socket.connect(InetSocketAddress(host, port), 1500)
                            val elapsedMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedAt)
                            add(elapsedMs.toInt())
                        }
                    } catch (_: Exception) {
                        // ignore; a failed attempt just isn't counted
                    }
                }
            }
            if (values.isNotEmpty()) {
                val sorted = values.sorted()
                val median = sorted[sorted.size / 2]
                return median.coerceAtLeast(5)
            }
        }
        return null
    }

    private fun extractHost(hostValue: String?): String? {
        val raw = hostValue?.trim().orEmpty()
        if (raw.isBlank()) return null
        return try {
            val parsed = if (raw.contains("://")) URI(raw) else URI("https://$raw")
            parsed.host?.takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            raw.substringBefore('/')
                .substringBefore(':')
                .takeIf { it.isNotBlank() }
        }
    }
}
