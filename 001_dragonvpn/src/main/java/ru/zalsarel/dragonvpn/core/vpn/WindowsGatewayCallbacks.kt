/*
 * Runs the Windows side of the home gateway by preparing a helper session and then asking the
 * agent to enable or disable the gateway, reporting each outcome through the constructor callbacks
 * with the caller's attempt id. Check and enable requests become lazily started coroutine jobs
 * that first wait for any running stop cleanup and then run one at a time under
 * gatewayOperationMutex. Preparing a session validates the settings, picks or reuses an upstream,
 * makes sure the helper is running and healthy, waits for its capability report and configures it.
 * A stop cancels pending jobs that have not yet sent an enable request, and starts a cleanup job
 * that later operations must wait for.
 */
package ru.zalsarel.dragonvpn.core.vpn

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.zalsarel.dragonvpn.core.logging.SafeLogger

class WindowsGatewayCallbacks(
    private val scope: CoroutineScope,
    private val agentClient: AgentTunnelClient,
    private val helperClient: GatewayHelperClient = WindowsGatewayHelperClient(),
    private val helperLauncher: GatewayHelperLauncher = WindowsGatewayHelperLauncher(),
    private val helperInstaller: GatewayHelperInstaller = WindowsGatewayHelperInstaller(),
    private val upstreamSelector: WindowsGatewayUpstreamSelectorFacade =
        WindowsGatewayUpstreamSelectorFacade(),
    private val helperHealthPolicy: GatewayHelperHealthPolicy = GatewayHelperHealthPolicy(),
    private val onCapabilityResult: (
        ready: Boolean,
        reason: String?,
        attemptId: Long?,
    ) -> Unit,
    private val onStartResult: (
        running: Boolean,
        upstreamKind: String?,
        downstreamKind: String?,
        reason: String?,
        attemptId: Long?,
    ) -> Unit,
    internal val onFinished: () -> Unit = {},
    private val onStopResult: (
        stopped: Boolean,
        reason: String,
        attemptId: Long,
    ) -> Unit = { _, _, _ -> },
) : GatewayCallbacks {
    // Upstream chosen by the last successful selection; prepareUserSessionLocked reuses it only
    // while preparedSettingsKey matches the current settings, and enable clears both fields when
    // it finishes.
    @Volatile
    internal var preparedUpstream: GatewayUpstreamCandidate? = null
    // Key that preparedUpstream was selected for, built from ssid, preferred upstream, downstream
    // mode and subnet; the password is not part of it.
    @Volatile
    internal var preparedSettingsKey: String? = null
    // Held for the whole body of each check or enable job, so those operations never overlap.
    internal val gatewayOperationMutex: Mutex = Mutex()
    // Serializes prepareUserSession calls so helper launch, health checks and configuration from
    // two callers cannot interleave.
    private val helperSessionMutex = Mutex()
    // Guards pendingOperations, stopJob and the check-then-set of
    // GatewayOperation.enableDispatched, so stopGateway sees each operation either before or after
    // its enable request is marked as sent.
    private val operationLock = Any()
    // Jobs registered by launchGatewayOperation that have not completed yet; each removes itself
    // in its completion handler.
    private val pendingOperations = linkedSetOf<GatewayOperation>()
    // Most recent cleanup job started by stopGateway, or null once it has finished; new operations
    // and new stops join it before doing anything.
    private var stopJob: Job? = null

    // These overloads without an attempt id do nothing here; the attempt-aware overloads below do
    // the work.
    override fun checkCapabilities(settings: GatewaySettings) = Unit

    override fun enable(settings: GatewaySettings) = Unit

    override fun checkCapabilities(settings: GatewaySettings, attemptId: Long) {
        // A plain check never installs the helper when it is missing.
        checkCapabilities(settings, attemptId, repairMissingHelper = false)
    }

    override fun repairAndCheckCapabilities(settings: GatewaySettings, attemptId: Long) {
        // Same check, but a missing helper is installed once and the launch is retried.
        checkCapabilities(settings, attemptId, repairMissingHelper = true)
    }

    private fun checkCapabilities(
        settings: GatewaySettings,
        attemptId: Long,
        repairMissingHelper: Boolean,
    ) {
        SafeLogger.info(
            "HomeGateway",
            "callback stage=check_started attempt=$attemptId preference=${settings.preferredUpstream.name}",
        )
        // Runs on the IO dispatcher after any earlier stop and behind other gateway operations;
        // the result callback fires only if the job is still active.
        launchGatewayOperation {
            val result = try {
                prepareUserSession(settings, repairMissingHelper)
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so a stop does not turn into a failed capability
                // result.
                throw cancelled
            } catch (error: Exception) {
                Result.failure(error)
            }
            // If a stop cancelled this job while preparation was finishing, no capability result
            // is reported.
            currentCoroutineContext().ensureActive()
            result.fold(
                onSuccess = {
                    SafeLogger.info(
                        "HomeGateway",
                        "callback stage=check_result attempt=$attemptId result=ready",
                    )
                    onCapabilityResult(true, null, attemptId)
                },
                onFailure = { error ->
                    val reason = safeReason(error)
                    SafeLogger.warn(
                        "HomeGateway",
                        "callback stage=check_result attempt=$attemptId result=failed reason=$reason",
                    )
                    onCapabilityResult(false, reason, attemptId)
                },
            )
        }
    }

    override fun enable(settings: GatewaySettings, attemptId: Long) {
        // The default correlation id is derived from the attempt, for example attempt 42 gives
        // "gateway-42".
        enable(settings, attemptId, "gateway-$attemptId")
    }

    override fun enable(
        settings: GatewaySettings,
        attemptId: Long,
        correlationId: String,
    ) {
        SafeLogger.info(
            "HomeGateway",
            "callback stage=enable_started attempt=$attemptId preference=${settings.preferredUpstream.name}",
        )
        launchGatewayOperation { operation ->
            try {
                // getOrThrow turns a preparation failure into an exception, so it reaches the
                // catch block below with enableDispatched still false.
                val upstream = prepareUserSession(settings).getOrThrow()
                val payload = GatewayEnablePayload(
                    upstreamInterfaceIndex = upstream.interfaceIndex,
                    downstreamMode = when (settings.downstreamMode) {
                        GatewayDownstreamMode.MobileHotspot -> "mobile_hotspot"
                        GatewayDownstreamMode.InternetConnectionSharing -> "internet_connection_sharing"
                    },
                    ssid = settings.ssid.trim(),
                    protectedCredentialReference = "winrt-memory",
                    subnet = settings.subnet,
                    correlationId = correlationId,
                )
                val context = currentCoroutineContext()
                // Once marked as dispatched, a later stop has to ask the agent to disable the gateway.
                synchronized(operationLock) {
                    // Checking cancellation and setting the flag under the same lock as
                    // stopGateway means a stop either cancels this job before the request is sent
                    // or sees the flag and leaves the job running.
                    context.ensureActive()
                    operation.enableDispatched = true
                }
                val response = agentClient.enableGateway(payload).getOrThrow()
                val status = response.gatewayStatus
                // Running requires both an ok response and a status phase equal to "ready"
                // ignoring case; a missing status gives false.
                val running = response.ok && status?.phase.equals(
                    "ready",
                    ignoreCase = true,
                )
                val reason = if (running) "ready" else "failed"
                val agentPhase = status?.phase ?: "missing"
                // Agent reason for the log falls back from the status reason to the error code,
                // then to "none".
                val agentReason = status?.reason ?: response.errorCode ?: "none"
                SafeLogger.info(
                    "HomeGateway",
                    "callback stage=enable_result attempt=$attemptId result=$reason agentPhase=$agentPhase reason=$agentReason",
                )
                // When the agent reports no kinds, the upstream kind falls back to the selected
                // candidate's enum name in lower case, and the downstream kind falls back to the
                // mode string sent in the payload.
                onStartResult(
                    running == true,
                    status?.upstreamKind ?: upstream.kind.name.lowercase(),
                    status?.downstreamKind ?: payload.downstreamMode,
                    if (running == true) null else {
                        // The failure reason prefers the status reason, then the error code, the
                        // message and finally the raw phase.
                        status?.reason ?: response.errorCode
                            ?: response.message
                            ?: status?.phase
                    },
                    attemptId,
                )
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                val reason = safeReason(error)
                SafeLogger.error(
                    "HomeGateway",
                    "callback stage=enable_result attempt=$attemptId result=failed reason=$reason",
                    error,
                )
                // Once the request was sent, the agent may have acted on it, so the reason is the
                // agent's error code or "gateway_start_unconfirmed" instead of the local message.
                onStartResult(
                    false,
                    null,
                    null,
                    if (operation.enableDispatched) {
                        (error as? AgentCommandException)?.code ?: "gateway_start_unconfirmed"
                    } else {
                        reason
                    },
                    attemptId,
                )
            } finally {
                // Clearing the cache makes the next check or enable select an upstream afresh.
                preparedUpstream = null
                preparedSettingsKey = null
            }
        }
    }

    // Wraps a block in a lazily started job so it is registered in pendingOperations and has its
    // completion handler attached before it can run. It is then started outside the lock.
    private fun launchGatewayOperation(block: suspend (GatewayOperation) -> Unit) {
        var started: Job? = null
        synchronized(operationLock) {
            val previousStop = stopJob
            val operation = GatewayOperation()
            operation.job = scope.launch(Dispatchers.IO, start = CoroutineStart.LAZY) {
                // Snapshot taken under the lock, so the operation waits only for the cleanup that
                // existed when it was requested.
                previousStop?.join()
                currentCoroutineContext().ensureActive()
                gatewayOperationMutex.withLock {
                    currentCoroutineContext().ensureActive()
                    block(operation)
                }
            }
            pendingOperations += operation
            // Removal also runs when the job is cancelled before it starts, so stopped operations
            // do not stay in the set.
            operation.job.invokeOnCompletion {
                synchronized(operationLock) {
                    pendingOperations -= operation
                }
            }
            started = operation.job
        }
        // Starting after leaving operationLock keeps the lock from being held while the coroutine
        // is dispatched.
        started?.start()
    }

    override fun disable() {
        stopGateway()
    }

    override fun stop(attemptId: Long) {
        // The stop result is tied to the caller's attempt id; disable() uses a callback that
        // ignores the result.
        stopGateway { stopped, reason -> onStopResult(stopped, reason, attemptId) }
    }

    private fun stopGateway(onResult: (Boolean, String) -> Unit = { _, _ -> }) {
        var started: Job? = null
        synchronized(operationLock) {
            val previousStop = stopJob
            // Only operations pending at this moment are stopped; anything launched later waits
            // for this cleanup through stopJob.
            val operations = pendingOperations.toList()
            // Operations that already sent an enable request must be undone by the agent;
            // the others are simply cancelled.
            val disableMayStart = operations.any(GatewayOperation::enableDispatched)
            operations.filterNot(GatewayOperation::enableDispatched).forEach { it.job.cancel() }
            // The agent is always asked to stop, so a gateway that reached Ready is turned off too.
            val cleanup = scope.launch(Dispatchers.IO, start = CoroutineStart.LAZY) {
                // cleanupGateway receives the previous stop, whether a disable may be needed, and
                // the snapshot of operations.
                cleanupGateway(previousStop, disableMayStart, operations) { stopped, reason -> onResult(stopped, reason ?: "ready") }
            }
            // Later stops and operations chain on this cleanup through their previousStop
            // snapshot.
            stopJob = cleanup
            cleanup.invokeOnCompletion {
                synchronized(operationLock) {
                    // The identity check keeps an older cleanup finishing late from clearing a
                    // newer stopJob.
                    if (stopJob === cleanup) {
                        stopJob = null
                    }
                }
            }
            started = cleanup
        }
        started?.start()
    }

    // Succeeds only when the agent replies ok with a phase equal to "disabled" ignoring case.
    // Otherwise check throws, and mapCatching turns that into a failure whose message is the
    // status reason, the error code or "gateway_cleanup_unconfirmed".
    internal suspend fun requestAgentStop(): Result<Unit> = try {
        agentClient.disableGateway().mapCatching { disable ->
            val status = disable.gatewayStatus
            check(disable.ok && status?.phase.equals("disabled", ignoreCase = true)) {
                status?.reason ?: disable.errorCode ?: "gateway_cleanup_unconfirmed"
            }
        }
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Exception) {
        Result.failure(error)
    }

    private suspend fun prepareUserSession(
        settings: GatewaySettings,
        repairMissingHelper: Boolean = false,
    ): Result<GatewayUpstreamCandidate> =
        helperSessionMutex.withLock { prepareUserSessionLocked(settings, repairMissingHelper) }

    private suspend fun prepareUserSessionLocked(
        settings: GatewaySettings,
        repairMissingHelper: Boolean,
    ): Result<GatewayUpstreamCandidate> {
        currentCoroutineContext().ensureActive()
        // A null password is validated and later configured as an empty string.
        val password = settings.wifiPassword.orEmpty()
        GatewaySettings.validate(settings.ssid, password, settings.subnet).getOrElse {
            return Result.failure(it)
        }
        val settingsKey = listOf(
            settings.ssid,
            settings.preferredUpstream.name,
            settings.downstreamMode.name,
            settings.subnet,
        ).joinToString("|")
        val reusedUpstream = if (preparedSettingsKey == settingsKey) preparedUpstream else null
        // The selector is called only when nothing is reused, and only a successful selection
        // updates the cache; a failed one returns early.
        val upstream = reusedUpstream ?: upstreamSelector.select(settings.preferredUpstream)
            .onSuccess {
                preparedSettingsKey = settingsKey
                preparedUpstream = it
                SafeLogger.info(
                    "HomeGateway",
                    "callback stage=upstream_selected attempt=active index=${it.interfaceIndex} kind=${it.kind.name}",
                )
            }
            .getOrElse { return Result.failure(it) }
        if (reusedUpstream != null) {
            SafeLogger.info(
                "HomeGateway",
                "callback stage=upstream_reused attempt=active index=${reusedUpstream.interfaceIndex} kind=${reusedUpstream.kind.name}",
            )
        }
        currentCoroutineContext().ensureActive()
        var launch = helperLauncher.ensureRunning()
        currentCoroutineContext().ensureActive()
        // The missing-helper case is detected by the exact exception message, and installation is
        // tried only when the caller asked for repair.
        if (repairMissingHelper && launch.exceptionOrNull()?.message == "gateway_helper_not_installed") {
            helperInstaller.install().getOrElse { return Result.failure(it) }
            currentCoroutineContext().ensureActive()
            launch = helperLauncher.ensureRunning()
            // If the helper is still reported missing after installing, the failure is reported as
            // a registration problem rather than as a missing install.
            if (launch.exceptionOrNull()?.message == "gateway_helper_not_installed") {
                return Result.failure(
                    IllegalStateException("gateway_helper_registration_unavailable"),
                )
            }
        }
        // Any other launch failure ends preparation here.
        launch.getOrElse {
            SafeLogger.warn(
                "HomeGateway",
                "callback stage=helper_launch result=failed reason=${safeReason(it)}",
            )
            return Result.failure(it)
        }
        // After one failed health wait the helper is restarted once and health is awaited again; a
        // second failure is returned to the caller.
        awaitHelperHealth().fold(
            onSuccess = {},
            onFailure = { initialError ->
                SafeLogger.warn(
                    "HomeGateway",
                    "callback stage=helper_recovery result=restart reason=${safeReason(initialError)}",
                )
                helperLauncher.restart().getOrElse { restartError ->
                    SafeLogger.error(
                        "HomeGateway",
                        "callback stage=helper_recovery result=failed reason=${safeReason(restartError)}",
                        restartError,
                    )
                    return Result.failure(
                        restartError
                            ?: initialError
                            ?: IllegalStateException("gateway_helper_restart_failed"),
                    )
                }
                awaitHelperHealth().getOrElse {
                    return Result.failure(it)
                }
            },
        )
        // Last capability failure, kept so the final error explains why the wait gave up.
        var lastCapabilityError: Throwable? = null
        // Wait for the helper to report its capabilities before configuring it.
        val configured = run {
            // Polls the capability up to 20 times with 150 ms between tries and no wait after the
            // last, so about 19 × 150 = 2850 ms of delay at most. The first success returns
            // configure's result out of run.
            repeat(20) { attempt ->
                helperClient.capability().fold(
                    onSuccess = {
                        return@run helperClient.configure(
                            settings.ssid.trim(),
                            password,
                        )
                    },
                    onFailure = { error ->
                        lastCapabilityError = error
                        if (attempt < 19) {
                            delay(150)
                        }
                    },
                )
            }
            // Reached only when all 20 capability calls failed.
            null
        }
        val capabilityError = lastCapabilityError
        // A null result means configure was never called.
        if (configured == null) {
            val error = capabilityError ?: IllegalStateException("gateway_helper_unavailable")
            SafeLogger.warn(
                "HomeGateway",
                "callback stage=helper_capability result=failed reason=${safeReason(error)}",
            )
            return Result.failure(error)
        }
        // A configure failure is logged and returned, so no upstream is reported as ready.
        configured.getOrElse {
            SafeLogger.warn(
                "HomeGateway",
                "callback stage=helper_configure result=failed reason=${safeReason(it)}",
            )
            return Result.failure(it)
        }
        return Result.success(upstream)
    }

    // Polls helper health up to maxAttempts times, waiting retryDelayMs between tries but not
    // after the last. A reply whose state is not "running" counts as a failed try.
    private suspend fun awaitHelperHealth(): Result<Unit> {
        val startedAt = System.nanoTime()
        var lastError: Throwable? = null
        repeat(helperHealthPolicy.maxAttempts) { attempt ->
            helperClient.health().fold(
                onSuccess = { health ->
                    if (!health.state.equals("running", ignoreCase = true)) {
                        lastError = IllegalStateException("gateway_helper_invalid_health_state")
                    } else {
                        SafeLogger.info(
                            "HomeGateway",
                            "callback stage=helper_health result=ready attempt=${attempt + 1} " +
                                "state=${health.state} elapsedMs=${(System.nanoTime() - startedAt) / 1_000_000}",
                        )
                        return Result.success(Unit)
                    }
                },
                onFailure = { lastError = it },
            )
            if (attempt < helperHealthPolicy.maxAttempts - 1) {
                delay(helperHealthPolicy.retryDelayMs)
            }
        }
        // Elapsed time is measured from the first try, including every delay, and converted from
        // nanoseconds to milliseconds.
        val elapsedMs = (System.nanoTime() - startedAt) / 1_000_000
        SafeLogger.warn(
            "HomeGateway",
            "callback stage=helper_health result=timeout attempts=${helperHealthPolicy.maxAttempts} " +
                "elapsedMs=$elapsedMs reason=${safeReason(lastError)}",
        )
        // The last health error is kept as the cause, while the message stays the fixed
        // "gateway_helper_unresponsive".
        return Result.failure(IllegalStateException("gateway_helper_unresponsive", lastError))
    }

    // Uses the message, or the class's simple name, or a fixed fallback. Password or ssid
    // assignments are masked first, then any remaining bare words are replaced, and the result is
    // capped at 128 characters. For example, "ssid=Home, x" becomes "gateway_setting=[redacted],
    // x".
    internal fun safeReason(error: Throwable?): String =
        (error?.message ?: error?.let { it::class.simpleName } ?: "gateway_runtime_failed")
            .replace(Regex("""(?i)(password|ssid)\s*[:=]\s*[^\s,;]+"""), "gateway_setting=[redacted]")
            .replace(Regex("""(?i)password|ssid"""), "gateway_setting")
            .take(128)

    // State shared between one queued job and stopGateway. job is assigned in
    // launchGatewayOperation before the operation is added to pendingOperations, and
    // enableDispatched is set only under operationLock.
    internal class GatewayOperation {
        lateinit var job: Job
        var enableDispatched: Boolean = false
    }
}
