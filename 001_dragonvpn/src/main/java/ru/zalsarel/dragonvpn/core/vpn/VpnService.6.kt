package ru.zalsarel.dragonvpn.core.vpn

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import ru.zalsarel.dragonvpn.core.logging.AppLogger

class VpnService(
    private val configProvider: VpnConfigProvider,
    private val logger: AppLogger,
    private val agentClient: AgentTunnelClient?
) {

    private val agentTunnelCommand = Mutex()
    @Volatile
    private var agentOwnedTunnel: Boolean = false

    companion object

    private class ConnectCancelledException : RuntimeException()

    private suspend fun connectWithAgent(
        attemptId: Long,
        switching: Boolean
    ): Result<Unit> {
        val client = agentClient ?: return Result.failure(IllegalStateException("agent_unavailable"))
        val config = configProvider.getSingboxConfig()
        ensureAttemptActive(attemptId)
        val remoteConfig = config.getOrElse { error ->
            return Result.failure(Exception(error.message ?: "Не удалось получить конфигурацию VPN."))
        }
        if (remoteConfig.isNullOrBlank()) return Result.failure(Exception("Сервер не выдал конфигурацию VPN. Проверьте подписку и выбранный сервер."))
        val settings = reloadFeatureSettings()
        val runtimeConfig = try {
            preferReachableStartupOutbound(
                SingboxConfigBuilder.buildDesktopRuntimeConfig(
                    remoteConfig,
                    "C:/ProgramData/DraconVPN/Agent/sing-box.log",
                    settings
                )
            )
        } catch (error: Exception) {
            return Result.failure(Exception("Не удалось подготовить конфигурацию VPN: ${error.message}"))
        }
        /**
         * Agent commands run one at a time; the config is built outside the lock so slow
         * preparation never blocks other commands.
         */
        return agentTunnelCommand.withLock {
            // The attempt may have been abandoned while waiting for the lock.
            ensureAttemptActive(attemptId)
            val result = if (switching) client.switchServer(
                runtimeConfig,
                killSwitchEnabled = settings.killSwitchEnabled
            )
            else client.connect(runtimeConfig, killSwitchEnabled = settings.killSwitchEnabled)
            // The agent may already run the tunnel even though this attempt was abandoned.
            if (!isAttemptActive(attemptId)) {
                // Ownership is recorded before throwing, so a tunnel the agent may have started
                // for this abandoned attempt is still tracked.
                agentOwnedTunnel = true
                throw ConnectCancelledException()
            }
            val response = result.getOrElse { error ->
                if (error !is AgentConnectReplyUnavailable) return@withLock Result.failure(error)
                // The connect reply was lost; ask the agent whether the same generation came up.
                val confirmed = client.status().getOrNull()
                if (!isAttemptActive(attemptId)) {
                    // Status was fetched while the attempt could end, so the cancel check is
                    // repeated before trusting it.
                    agentOwnedTunnel = true
                    throw ConnectCancelledException()
                }
                // The status must report the same generation as the lost reply, or a tunnel
                // started by some other command would be taken for this one.
                if (confirmed == null || !confirmed.ok || confirmed.generationId != error.generationId) {
                    return@withLock Result.failure(error)
                }
                // Only "connected" or "degraded" counts as a confirmed connect.
                if (confirmed.status != "connected" && confirmed.status != "degraded") {
                    return@withLock Result.failure(
                        AgentCommandException(
                            confirmed.errorCode ?: "agent_connect_unconfirmed",
                            confirmed.message ?: error.message
                        )
                    )
                }
                logger.info("VpnService", "Recovered missing Agent connect reply; generation=${confirmed.generationId}")
                confirmed
            }
            agentOwnedTunnel = true
            markAgentConnected(attemptId, response)
            Result.success(Unit)
        }
    }

}
