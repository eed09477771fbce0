/*
 * Sends commands to a local agent through an AgentPipeTransport and wraps every reply in a Result.
 * Each request gets a fresh UUID request id and a generation number, and the blocking exchange
 * runs on one of four single-thread executors under a timeout. The reply is then checked for
 * protocol version 1 and a matching request id. A shared AtomicLong holds the highest generation
 * seen. Connect, server switch, disconnect and reset first catch up via status, then increment it,
 * so each of these requests carries a number above anything observed. State-changing and gateway
 * calls pass through ensureOk, which turns a non-ok reply into AgentCommandException.
 */
package ru.zalsarel.dragonvpn.core.vpn

import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * timeoutMs bounds status and gateway-status exchanges; commandTimeoutMs bounds the
 * generation-bumping commands and every gateway enable or disable. Both are floored at 250 ms when
 * used.
 */
class WindowsAgentClient(
    private val transport: AgentPipeTransport = WindowsNamedPipeTransport(),
    private val timeoutMs: Long = 2_500L,
    private val commandTimeoutMs: Long = 45_000L,
) : AgentTunnelClient {
    /**
     * Each executor has one thread, so exchanges on the same executor run one at a time. Keeping
     * them separate means a long command does not queue status polls or a gateway disable behind
     * it.
     */
    private val commandPipeExecutor: ExecutorService = newPipeExecutor("command")
    private val statusPipeExecutor: ExecutorService = newPipeExecutor("status")
    private val gatewayPipeExecutor: ExecutorService = newPipeExecutor("gateway")
    private val gatewayStopPipeExecutor: ExecutorService = newPipeExecutor("gateway-stop")
    /**
     * Only raised by observeGeneration or incremented before a state-changing command; it is never
     * lowered.
     */
    private val generation = AtomicLong(0)

    override suspend fun status(): Result<AgentWireResponse> {
        // Status sends generation 0 and skips ensureOk, so a reply with ok false still counts as
        // success here, while its generation is still merged.
        return send(command = AgentWireCommand.Status, generationId = 0, executor = statusPipeExecutor).onSuccess { response ->
            observeGeneration(response)
        }
    }

    /**
     * Sends the current generation unchanged and does not merge the reply's generation.
     */
    override suspend fun gatewayStatus(): Result<AgentWireResponse> {
        return send(
            command = AgentWireCommand.GatewayStatus,
            generationId = generation.get(),
            executor = statusPipeExecutor,
        )
    }

    override suspend fun enableGateway(payload: GatewayEnablePayload): Result<AgentWireResponse> {
        // A blank correlation id is replaced with "gateway-" plus a random UUID; a non-blank one
        // is kept as given.
        val requestPayload = payload.copy(
            correlationId = payload.correlationId.ifBlank { "gateway-${UUID.randomUUID()}" },
        )
        // A validation failure is returned as a failure before any pipe exchange takes place.
        return runCatching {
            AgentWireCodec.validateGatewayEnablePayload(requestPayload)
        }.fold(
            onSuccess = {
                sendGateway(
                    command = AgentWireCommand.GatewayEnable,
                    payload = requestPayload,
                    executor = gatewayPipeExecutor,
                ).ensureOk()
            },
            onFailure = { error ->
                Result.failure(error)
            },
        )
    }

    override suspend fun disableGateway(): Result<AgentWireResponse> {
        return sendGateway(
            command = AgentWireCommand.GatewayDisable,
            payload = null,
            executor = gatewayStopPipeExecutor,
        ).ensureOk()
    }

    override suspend fun connect(
        runtimeConfig: String,
        selectedServerId: String?,
        killSwitchEnabled: Boolean,
    ): Result<AgentWireResponse> = replace(
        command = AgentWireCommand.Connect,
        runtimeConfig = runtimeConfig,
        selectedServerId = selectedServerId,
        killSwitchEnabled = killSwitchEnabled,
    )

    override suspend fun switchServer(
        runtimeConfig: String,
        selectedServerId: String?,
        killSwitchEnabled: Boolean,
    ): Result<AgentWireResponse> = replace(
        command = AgentWireCommand.SwitchServer,
        runtimeConfig = runtimeConfig,
        selectedServerId = selectedServerId,
        killSwitchEnabled = killSwitchEnabled,
    )

    override suspend fun disconnect(): Result<AgentWireResponse> {
        return commandAfterStatus(AgentWireCommand.Disconnect)
    }

    override suspend fun safeReset(): Result<AgentWireResponse> {
        return commandAfterStatus(AgentWireCommand.SafeReset)
    }

    private suspend fun replace(
        command: AgentWireCommand,
        runtimeConfig: String,
        selectedServerId: String?,
        killSwitchEnabled: Boolean,
    ): Result<AgentWireResponse> {
        status().getOrNull()?.let(::observeGeneration)
        // Example: local 3, status reports 7, so the counter becomes 7 and then 8, and 8 is sent.
        // If status fails, the local counter is incremented as is.
        val nextGeneration = generation.incrementAndGet()
        return send(
            command = command,
            generationId = nextGeneration,
            runtimeConfig = runtimeConfig,
            selectedServerId = selectedServerId,
            killSwitchEnabled = killSwitchEnabled,
            timeoutMs = commandTimeoutMs,
        ).fold(
            onSuccess = { response -> Result.success(response) },
            onFailure = { error ->
                Result.failure(AgentConnectReplyUnavailable(nextGeneration, error))
            },
        ).onSuccess { response ->
            observeGeneration(response)
        }.ensureOk()
    }

    private suspend fun commandAfterStatus(command: AgentWireCommand): Result<AgentWireResponse> {
        // Same catch-up-then-increment as replace, but failures from send are returned unwrapped.
        status().getOrNull()?.let(::observeGeneration)
        val nextGeneration = generation.incrementAndGet()
        return send(command, nextGeneration, timeoutMs = commandTimeoutMs)
            .onSuccess { response -> observeGeneration(response) }
            .ensureOk()
    }

    /**
     * Runs on Dispatchers.IO because Future.get blocks the calling thread until the reply or the
     * timeout.
     */
    private suspend fun send(
        command: AgentWireCommand,
        generationId: Long,
        runtimeConfig: String? = null,
        selectedServerId: String? = null,
        killSwitchEnabled: Boolean = false,
        timeoutMs: Long = this.timeoutMs,
        executor: ExecutorService = commandPipeExecutor,
    ): Result<AgentWireResponse> = withContext(Dispatchers.IO) {
        runCatching {
            val requestId = UUID.randomUUID().toString()
            val requestWire = AgentWireCodec.encodeRequest(
                requestId = requestId,
                generationId = generationId,
                command = command,
                runtimeConfig = runtimeConfig,
                selectedServerId = selectedServerId,
                killSwitchEnabled = killSwitchEnabled,
            )
            // Running the exchange on the executor lets the caller give up after the timeout even
            // if the transport call never returns.
            val exchange = executor.submit(Callable { transport.exchange(requestWire) })
            val responseWire = try {
                // Example: a timeoutMs of 100 still waits 250 ms.
                exchange.get(timeoutMs.coerceAtLeast(250L), TimeUnit.MILLISECONDS)
            } catch (_: TimeoutException) {
                // cancel(true) interrupts the worker thread, and the transport is also told which
                // request to abandon.
                exchange.cancel(true)
                transport.cancelExchange(requestWire)
                error("agent_timeout")
            }
            val response = AgentWireCodec.decodeResponse(responseWire)
            if (response.protocolVersion != 1) {
                error("agent_protocol_mismatch")
            }
            // A reply carrying another request's id is rejected instead of being taken as this
            // request's answer.
            if (response.requestId != requestId) {
                error("agent_response_mismatch")
            }
            response
        }
    }

    /**
     * Like send, but it reads the generation without incrementing it, always uses commandTimeoutMs
     * and takes the executor from the caller.
     */
    private suspend fun sendGateway(
        command: AgentWireCommand,
        payload: GatewayEnablePayload?,
        executor: ExecutorService,
    ): Result<AgentWireResponse> = withContext(Dispatchers.IO) {
        runCatching {
            val requestId = UUID.randomUUID().toString()
            // The payload encoding is used only for GatewayEnable with a non-null payload;
            // anything else is encoded as a plain command.
            val requestWire = if (command == AgentWireCommand.GatewayEnable && payload != null) {
                AgentWireCodec.encodeGatewayEnableRequest(
                    requestId = requestId,
                    generationId = generation.get(),
                    payload = payload,
                )
            } else {
                AgentWireCodec.encodeRequest(
                    requestId = requestId,
                    generationId = generation.get(),
                    command = command,
                )
            }
            val exchange = executor.submit(Callable { transport.exchange(requestWire) })
            val responseWire = try {
                exchange.get(commandTimeoutMs.coerceAtLeast(250L), TimeUnit.MILLISECONDS)
            } catch (_: TimeoutException) {
                exchange.cancel(true)
                transport.cancelExchange(requestWire)
                error("agent_timeout")
            }
            val response = AgentWireCodec.decodeResponse(responseWire)
            if (response.protocolVersion != 1) {
                error("agent_protocol_mismatch")
            }
            if (response.requestId != requestId) {
                error("agent_response_mismatch")
            }
            response
        }
    }

    private fun observeGeneration(response: AgentWireResponse) {
        // Merging with max keeps the counter monotonic: local 8 and reply 5 leaves 8, while reply
        // 12 raises it to 12.
        generation.accumulateAndGet(response.generationId, ::maxOf)
    }

    private fun Result<AgentWireResponse>.ensureOk(): Result<AgentWireResponse> {
        // Failures already in the Result pass through unchanged. A missing errorCode becomes
        // "agent_command_failed", and the reply's message is passed along as safeMessage.
        return mapCatching { response ->
            if (response.ok) {
                response
            } else {
                throw AgentCommandException(
                    code = response.errorCode ?: "agent_command_failed",
                    safeMessage = response.message,
                )
            }
        }
    }

    companion object {
        private val threadId = AtomicInteger()
    }
}

/**
 * Threads are daemons so an idle or stuck exchange does not keep the JVM alive, and they are named
 * "DragonVpn-Agent-" plus the given name.
 */
internal fun newPipeExecutor(name: String): ExecutorService = Executors.newSingleThreadExecutor { runnable ->
    Thread(runnable, "DragonVpn-Agent-$name").apply { isDaemon = true }
}
