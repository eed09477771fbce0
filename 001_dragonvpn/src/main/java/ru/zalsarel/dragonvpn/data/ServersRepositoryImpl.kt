/*
 * Keeps the VPN server list from the API in a shared StateFlow, with flows for loading and error
 * state beside it. servers() and refreshServers() return the cached list if it is non-empty and
 * under 45 seconds old. Otherwise refreshServers() fetches under a mutex, keeps known pings, sorts
 * and publishes the list, then starts a background latency pass. selectServer() writes the
 * selection flag into the cached list and also restarts measurement. Each pass is tagged with a
 * generation number, and only the newest pass may write its results back.
 */
package ru.zalsarel.dragonvpn.data

import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import ru.zalsarel.dragonvpn.core.network.DragonApi
import ru.zalsarel.dragonvpn.domain.models.VpnServer
import ru.zalsarel.dragonvpn.domain.repositories.ServersRepository

/**
 * Кэш списка серверов.
 *
 * [cachedServers] — общий источник списка: изменения после
 * [refreshServers]/[selectServer] сразу видны всем подписчикам без
 * отдельного refresh-вызова UI.
 */
class ServersRepositoryImpl(
    private val api: DragonApi,
    canMeasureLatency: () -> Boolean = { true }
) : ServersRepository {
    // SupervisorJob keeps one failed measurement coroutine from cancelling the others or later
    // launches. The IO dispatcher is used because socket connects block their thread.
    private val repoScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val refreshMutex = Mutex()
    // Each schedule call increments this, even when nothing is launched, so any later call makes a
    // pass already running stale.
    private val latencyGeneration = AtomicLong()
    // Time of the last successful fetch. Zero makes the first call fetch. Failures never set it,
    // so the next call goes to the network again.
    private var lastRefreshAt: Long = 0L
    // Binds this class's TCP probe to the caller's gate, which decides whether measuring is
    // allowed at all.
    private val latencyResolver = ServerLatencyResolver(canMeasureLatency, ::measureTcpLatency)

    private val _cachedServers = MutableStateFlow<List<VpnServer>>(emptyList())
    val cachedServers: StateFlow<List<VpnServer>> = _cachedServers

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    override suspend fun servers(): Result<List<VpnServer>> {
        val existing = _cachedServers.value
        // Example: after a fetch at t=100000 ms, a call at 130000 gets the cache (30000 < 45000),
        // and a call at 150000 refetches. A stale non-empty list passes forceNetwork=false, but
        // refreshServers fails the same age check and fetches anyway.
        if (existing.isNotEmpty() && System.currentTimeMillis() - lastRefreshAt < 45_000L) {
            return Result.success(existing)
        }
        return refreshServers(forceNetwork = existing.isEmpty())
    }

    /**
     * Тянет свежий список серверов с API и публикует его в [cachedServers].
     * Без [forceNetwork] возвращает недавно загруженный кэш.
     *
     * Берёт [refreshMutex]: одновременные вызовы выстраиваются в очередь,
     * а не летят к серверу параллельно.
     */
    suspend fun refreshServers(forceNetwork: Boolean = true): Result<List<VpnServer>> {
        val existing = _cachedServers.value
        // A quick check without the lock, so fresh-cache callers never queue behind a running
        // fetch.
        if (!forceNetwork && existing.isNotEmpty() && System.currentTimeMillis() - lastRefreshAt < 45_000L) {
            return Result.success(existing)
        }
        return refreshMutex.withLock {
            val cachedBeforeFetch = _cachedServers.value
            // Checked again under the lock because a caller that waited may find the list was just
            // refreshed by the one ahead of it.
            if (!forceNetwork && cachedBeforeFetch.isNotEmpty() && System.currentTimeMillis() - lastRefreshAt < 45_000L) {
                return@withLock Result.success(cachedBeforeFetch)
            }
            val hasVisiblePreviousState = cachedBeforeFetch.isNotEmpty()
            // The loading flag is raised only when nothing is on screen, so refreshing an existing
            // list shows no spinner.
            if (!hasVisiblePreviousState) _loading.value = true
            try {
                val cachedById = cachedBeforeFetch.associateBy { it.id }
                val refreshedServers = api.servers().servers.map { dto ->
                    val freshServer = dto.toDomain()
                    // If the API gives no ping for a server already cached under the same id, the
                    // last measured ping is kept until a new pass replaces it.
                    val cachedPing = cachedById[freshServer.id]?.pingMs
                    if (freshServer.pingMs == null && cachedPing != null) freshServer.copy(pingMs = cachedPing) else freshServer
                }
                    // Публичные серверы (weight > 0) идут первыми, зелёные — наверху своей группы,
                    // синие — внизу. sortedWith стабилен, поэтому внутри группы сохраняется
                    // порядок, пришедший с бэкенда.
                    .sortedWith(
                        compareByDescending<VpnServer> { it.weight > 0 }
                            .thenByDescending { it.color == "green" }
                            .thenBy { it.color == "blue" }
                    )
                _cachedServers.value = refreshedServers
                _error.value = null
                _loading.value = false
                lastRefreshAt = System.currentTimeMillis()
                // Measures the sorted list that was just published, which makes any earlier pass
                // still running stale.
                scheduleLatencyMeasurement(refreshedServers)
                Result.success(refreshedServers)
            } catch (e: Exception) {
                // With a list already visible, the failure shows only through error, and callers
                // get the old list as success. lastRefreshAt stays as it was, so the next call
                // retries.
                if (hasVisiblePreviousState) {
                    _error.value = e.message
                    _loading.value = false
                    Result.success(cachedBeforeFetch)
                } else {
                    _error.value = e.message
                    _loading.value = false
                    Result.failure(e)
                }
            }
        }
    }

    // Measures the current list again and makes any pass still running stale.
    fun refreshLatencyMeasurements() {
        scheduleLatencyMeasurement(_cachedServers.value)
    }

    override suspend fun selectServer(serverId: Long): Result<VpnServer> {
        return try {
            val dto = api.selectServer(serverId).server
            val resolved = dto.toDomain()
            // The ping comes from the cache, because the select response may not carry one. It is
            // null if the id is not cached.
            val previousPing = _cachedServers.value.firstOrNull { it.id == resolved.id }?.pingMs
            val selectedServer = resolved.copy(pingMs = previousPing)
            // If the id is missing from the cache, every entry is only deselected, yet the call
            // still succeeds with the server from the response.
            _cachedServers.value = _cachedServers.value.map { server ->
                if (server.id == selectedServer.id) {
                    // Нагрузку берём из ответа бэкенда, а если её там нет — сохраняем прежнюю.
                    val carriedLoad = selectedServer.loadPercent ?: server.loadPercent
                    selectedServer.copy(selected = true, pingMs = previousPing, loadPercent = carriedLoad)
                } else {
                    server.copy(selected = false)
                }
            }
            scheduleLatencyMeasurement(_cachedServers.value)
            Result.success(selectedServer)
        } catch (e: Exception) {
            // The loading flag is left alone, because selection never raises it.
            _error.value = e.message
            Result.failure(e)
        }
    }

    private fun scheduleLatencyMeasurement(servers: List<VpnServer>) {
        // Incremented before the empty-list and permission checks, so an empty or blocked call
        // still cancels results from older passes.
        val generation = latencyGeneration.incrementAndGet()
        if (servers.isNotEmpty() && latencyResolver.canMeasure()) {
            repoScope.launch {
                measureRealLatencyAndPublish(servers, generation)
            }
        }
    }

    private suspend fun measureRealLatencyAndPublish(
        servers: List<VpnServer>,
        generation: Long
    ) {
        // If the config fails to load or is blank, the whole pass is dropped and nothing is
        // published.
        val config = runCatching { api.singboxConfig().config }.getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?: return

        // Endpoints are resolved in order on this coroutine. Only the probes run in parallel, one
        // async per server.
        val jobs = servers.map { server ->
            val endpoint = ServerEndpointResolver.resolve(server, config)
            repoScope.async {
                latencyResolver.resolve(server, endpoint)
            }
        }

        // Значения публикуются только после полного замера всех серверов и только
        // для последнего запущенного замера.
        val measuredServers = jobs.awaitAll()
        // Results are thrown away if a newer pass started, or if measuring was turned off, while
        // the probes ran.
        if (generation != latencyGeneration.get() || !latencyResolver.canMeasure()) return
        // Equal lists mean no ping changed, so subscribers get no new emission. Otherwise the
        // measured snapshot is merged into whatever list is current now.
        if (measuredServers != servers) {
            _cachedServers.update { current -> mergeMeasuredLatency(current, measuredServers) }
        }
    }

    // Задержка по TCP-handshake: connect() только открывает соединение, в сокет ничего не пишется.
    // Делаем три попытки, итог выбирает selectLatencyMillis. Для loopback-хоста источник
    // назначает ОС, иначе подключаемся с физического локального IPv4-адреса (не туннельного).
    internal fun measureTcpLatency(host: String, port: Int): Int? {
        // A null source means the socket is not bound, so the OS picks the source address for
        // loopback targets.
        val localAddresses: List<InetAddress?> = if (isLoopbackHost(host)) {
            listOf(null)
        } else {
            physicalSourceAddresses()
        }
        // With no usable physical IPv4 address, nothing is probed.
        if (localAddresses.isEmpty()) return null
        return selectLatencyMillis(buildList {
            repeat(3) {
                // Each attempt tries the source addresses in order, and the first that connects
                // counts. If all of them throw, the attempt is skipped, so 0 to 3 samples reach
                // selectLatencyMillis.
                val elapsedNanos = localAddresses.firstNotNullOfOrNull { localAddress ->
                    runCatching { measureSocketConnectNanos(host, port, localAddress) }.getOrNull()
                } ?: return@repeat
                add(elapsedNanosToLatencyMillis(elapsedNanos))
            }
        })
    }

    // Port 0 binds an ephemeral local port. InetSocketAddress resolves the host when it is built,
    // after startedAt, so DNS time is inside the measurement. A 1500 ms timeout throws, and the
    // caller's runCatching absorbs it.
    private fun measureSocketConnectNanos(host: String, port: Int, sourceAddress: InetAddress?): Long =
        Socket().use { socket ->
            sourceAddress?.let { socket.bind(InetSocketAddress(it, 0)) }
            val startedAt = System.nanoTime()
            socket.connect(InetSocketAddress(host, port), 1500)
            System.nanoTime() - startedAt
        }

    private fun physicalSourceAddresses(): List<Inet4Address> =
        runCatching {
            // Any failure while listing interfaces gives an empty list, so remote hosts are then
            // not measured.
            val interfaces = NetworkInterface.getNetworkInterfaces()
                ?.toList()
                .orEmpty()
            interfaces.asSequence()
                .filter { networkInterface ->
                    networkInterface.isUp &&
                        !networkInterface.isLoopback &&
                        !networkInterface.isVirtual &&
                        !isLikelyTunnelInterface(networkInterface.name) &&
                        !isLikelyTunnelInterface(networkInterface.displayName)
                }
                .flatMap { it.inetAddresses.toList().asSequence() }
                .filterIsInstance<Inet4Address>()
                .filterNot { it.isLoopbackAddress || it.isLinkLocalAddress }
                .distinctBy { it.hostAddress }
                .toList()
        }.getOrNull().orEmpty()

    // If the name does not resolve, the host counts as non-loopback and is probed from physical
    // addresses.
    private fun isLoopbackHost(host: String): Boolean =
        runCatching { InetAddress.getAllByName(host).any { it.isLoopbackAddress } }.getOrDefault(false)

}
