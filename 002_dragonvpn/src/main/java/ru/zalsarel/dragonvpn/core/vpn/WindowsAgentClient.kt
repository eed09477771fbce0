/*
 * Sends commands to a local agent through a pipe transport and keeps a generation counter shared
 * by all calls on one client. Connect, switchServer, disconnect and safeReset first query status
 * to learn the agent's generation, then raise the counter by one and send the command with the new
 * value. Status itself goes out with generation 0. Each exchange is bounded by timeoutMs, and the
 * reply must match protocol version 1 and the request id.
 */
package ru.zalsarel.dragonvpn.core.vpn

import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** IPC-клиент агента: команды передаются через named pipe. */
class WindowsAgentClient(
    private val transport: AgentPipeTransport = WindowsNamedPipeTransport(),
    private val timeoutMs: Long = 2_500L,
) : AgentTunnelClient {
    /**
     * Highest generation seen in a reply or issued by this client; it only grows. Example: local
     * 3, reply 5 gives 5, and the next command carries 6.
     */
    private val generation = AtomicLong(0L)

    /**
     * A reply with ok false still counts as success here, because status does not pass through
     * ensureOk.
     */
    override suspend fun status(): Result<AgentWireResponse> =
        send(AgentWireCommand.Status, 0L).onSuccess { observeGeneration(it) }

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

    override suspend fun disconnect(): Result<AgentWireResponse> =
        commandAfterStatus(AgentWireCommand.Disconnect)

    override suspend fun safeReset(): Result<AgentWireResponse> =
        commandAfterStatus(AgentWireCommand.SafeReset)

    private suspend fun replace(
        command: AgentWireCommand,
        runtimeConfig: String,
        selectedServerId: String?,
        killSwitchEnabled: Boolean,
    ): Result<AgentWireResponse> {
        // If status fails, the error is dropped and the command still goes out, numbered from the
        // local counter.
        status().onSuccess { observeGeneration(it) }
        // Example: the agent reports 7 while the local value is 4, so the counter becomes 7 and
        // the command is sent with 8.
        val nextGeneration = generation.incrementAndGet()
        return send(
            command = command,
            generationId = nextGeneration,
            runtimeConfig = runtimeConfig,
            selectedServerId = selectedServerId,
            killSwitchEnabled = killSwitchEnabled,
        ).onSuccess { observeGeneration(it) }.ensureOk()
    }

    /**
     * Same sequence as replace, but send falls back to null config, a null server id and kill
     * switch off.
     */
    private suspend fun commandAfterStatus(command: AgentWireCommand): Result<AgentWireResponse> {
        status().onSuccess { observeGeneration(it) }
        val nextGeneration = generation.incrementAndGet()
        return send(command, nextGeneration).onSuccess { observeGeneration(it) }.ensureOk()
    }

    private suspend fun send(
        command: AgentWireCommand,
        generationId: Long,
        runtimeConfig: String? = null,
        selectedServerId: String? = null,
        killSwitchEnabled: Boolean = false,
    ): Result<AgentWireResponse> = withContext(Dispatchers.IO) {
        // Encoding errors, transport exceptions, timeouts and failed checks all become a failed
        // Result instead of being thrown.
        runCatching {
            val requestId = UUID.randomUUID().toString()
            val wire = AgentWireCodec.encodeRequest(
                requestId = requestId,
                generationId = generationId,
                command = command,
                runtimeConfig = runtimeConfig,
                selectedServerId = selectedServerId,
                killSwitchEnabled = killSwitchEnabled,
            )
            // Блокирующий обмен идёт в отдельном потоке, чтобы ожидание ответа было ограничено timeoutMs.
            val future = pipeExecutor.submit<String> { transport.exchange(wire) }
            // По истечении времени задача отменяется, а запрос завершается ошибкой agent_timeout.
            val responseWire = try {
                // With a single pipe thread, this request can wait behind an exchange that is
                // still running, and that wait counts toward timeoutMs.
                future.get(timeoutMs, TimeUnit.MILLISECONDS)
            } catch (e: TimeoutException) {
                future.cancel(true)
                error("agent_timeout")
            }
            AgentWireCodec.decodeResponse(responseWire).also { response ->
                check(response.protocolVersion == 1) { "agent_protocol_mismatch" }
                // A reply carrying another request's id is rejected with agent_response_mismatch
                // rather than returned as this command's answer.
                check(response.requestId == requestId) { "agent_response_mismatch" }
            }
        }
    }

    private fun observeGeneration(response: AgentWireResponse) {
        // Taking the maximum means a lower generation from the agent, or a late reply, never moves
        // the counter back.
        generation.accumulateAndGet(response.generationId) { previous, next -> maxOf(previous, next) }
    }

    /**
     * Transport failures pass through unchanged. A reply with ok false becomes an
     * AgentCommandException with the agent's errorCode, or agent_command_failed when that is null.
     */
    private fun Result<AgentWireResponse>.ensureOk(): Result<AgentWireResponse> =
        fold(
            onSuccess = { response ->
                if (response.ok) {
                    Result.success(response)
                } else {
                    val fallbackCode = "agent_command_failed"
                    Result.failure(
                        AgentCommandException(
                            response.errorCode ?: fallbackCode,
                            response.message,
                        ),
                    )
                }
            },
            onFailure = { Result.failure(it) },
        )

    /**
     * Because the executor lives in the companion, every WindowsAgentClient instance uses the same
     * thread, so exchanges from different clients run one at a time.
     */
    companion object {
        /** Общий однопоточный пул (поток-демон) для блокирующего обмена по named pipe. */
        private val pipeExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "dracon-agent-pipe").apply { isDaemon = true }
        }
    }
}
