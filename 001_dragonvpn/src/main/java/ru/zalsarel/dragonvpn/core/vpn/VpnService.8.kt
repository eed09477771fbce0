package ru.zalsarel.dragonvpn.core.vpn

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlinx.coroutines.flow.StateFlow
import ru.zalsarel.dragonvpn.core.logging.AppLogger

class VpnService(
    private val configProvider: VpnConfigProvider,
    private val processStarter: ProcessStarter,
    private val privilegeChecker: PrivilegeChecker,
    private val killSwitchManager: KillSwitchManager,
    private val logger: AppLogger,
    private val featureSettings: StateFlow<VpnFeatureSettings>,
    private val appDir: Path,
) {
    private var engineProcess: Process? = null
    private var lastError: String? = null
    private var activeConfigPath: Path? = null
    private var activeLogPath: Path? = null
    private var processOutputLogPath: Path? = null
    @Volatile
    private var killSwitchApplied = false

    companion object

    // Fetches and checks the desktop config, prepares the runtime files, launches sing-box,
    // verifies connectivity and enables the kill switch when requested.
    private suspend fun connectWithSingbox(attemptId: Long): Result<Unit> {
        val singboxConfigResult = configProvider.getSingboxConfig()
        // A blank or missing error message falls back to a fixed user-facing text.
        singboxConfigResult.exceptionOrNull()?.let { error ->
            val message = error.message?.takeIf { it.isNotBlank() } ?: "Не удалось запросить desktop-конфиг sing-box."
            logger.warn("VpnService", "Desktop sing-box config request failed: $message")
            return Result.failure(Exception(message))
        }

        val remoteConfig = singboxConfigResult.getOrNull()
        if (remoteConfig.isNullOrBlank()) {
            logger.warn("VpnService", "Desktop sing-box config is missing")
            return Result.failure(
                Exception(
                    "Сервер не выдал desktop-конфиг sing-box. " +
                        "Подключение остановлено, небезопасный proxy fallback отключён."
                )
            )
        }

        // The attempt is re-checked after each slow step and before marking connected, so one
        // attemptId guards the whole sequence.
        ensureAttemptActive(attemptId)

        val featureSettings = reloadFeatureSettings()

        // Both privilege checks run before any file is written or process started, so a blocked
        // start leaves nothing behind.
        if (configRequiresTun(remoteConfig) && !privilegeChecker.isElevated()) {
            logger.warn("VpnService", "TUN-based sing-box config requires administrator rights; start blocked")
            return Result.failure(
                Exception(
                    "Для запуска VPN-туннеля нужны права администратора Windows. " +
                        "Запустите Dracon VPN от имени администратора."
                )
            )
        }

        if (featureSettings.killSwitchEnabled && !privilegeChecker.isElevated()) {
            logger.warn("VpnService", "Kill Switch requires administrator rights; sing-box start blocked")
            return Result.failure(
                Exception(
                    "Для Kill Switch нужны права администратора Windows. " +
                        "Запустите Dracon VPN от имени администратора."
                )
            )
        }

        val singboxBinary = resolveSingboxPath()
        if (singboxBinary == null || !Files.exists(singboxBinary)) {
            logger.warn("VpnService", "sing-box.exe was not found")
            return Result.failure(Exception("sing-box.exe is missing"))
        }

        activeConfigPath = getSingboxConfigPath()
        activeLogPath = getSingboxLogPath()
        processOutputLogPath = getSingboxProcessLogPath()
        prepareRuntimeLogFiles(getSingboxLogPath(), getSingboxProcessLogPath())

        val runtimeConfig = try {
            SingboxConfigBuilder.buildDesktopRuntimeConfig(
                remoteConfig = remoteConfig,
                engineLogPath = getSingboxLogPath().toString().replace('\\', '/'),
                features = featureSettings,
            )
        } catch (e: Exception) {
            logger.error("VpnService", "Failed to build sing-box runtime config", e)
            return Result.failure(Exception("Не удалось подготовить sing-box конфиг: ${e.message}"))
        }

        val localConfig = preferReachableStartupOutbound(runtimeConfig = runtimeConfig)
        // TRUNCATE_EXISTING keeps a shorter new config from keeping trailing bytes of the previous
        // one.
        Files.writeString(
            getSingboxConfigPath(),
            localConfig,
            StandardOpenOption.CREATE,
            StandardOpenOption.TRUNCATE_EXISTING,
        )
        logger.info(
            "VpnService",
            "Prepared sing-box runtime config; killSwitch=${featureSettings.killSwitchEnabled}; directApps=${featureSettings.directProcessPaths.size}",
        )
        ensureAttemptActive(attemptId)

        // Only SecurityException and IOException become failure results. engineProcess is still
        // unset here, so there is nothing to clean up.
        val process = try {
            processStarter.start(
                command = listOf(
                    singboxBinary.toString(),
                    "run",
                    "-c",
                    getSingboxConfigPath().toString(),
                ),
                workingDirectory = appDir,
            )
        } catch (e: SecurityException) {
            logger.error("VpnService", "Windows blocked sing-box.exe startup", e)
            return Result.failure(
                Exception("Windows запретил запуск sing-box.exe. Проверьте права и антивирус.")
            )
        } catch (e: IOException) {
            logger.error("VpnService", "Failed to start sing-box.exe", e)
            return Result.failure(Exception("Не удалось запустить sing-box.exe: ${e.message}"))
        }

        // Stored before any wait so that every later failure path can stop the process through
        // disconnectInternal.
        engineProcess = process
        logger.info("VpnService", "sing-box process started")
        startStdoutLogger()

        val processReady = waitForProcessStability(timeoutMs = 900)
        ensureAttemptActive(attemptId)
        // Liveness is tested before processReady so that an engine that already exited gets the
        // "exited right after start" message instead of the generic stability one.
        if (engineProcess?.isAlive != true) {
            val message = composeEngineFailureMessage(
                prefix = "Sing-box завершился сразу после запуска",
                logPath = getSingboxLogPath(),
            )
            disconnectInternal()
            return Result.failure(Exception(message))
        }

        if (!processReady) {
            val message = composeEngineFailureMessage(
                prefix = "Sing-box не удержал tunnel после запуска",
                logPath = getSingboxLogPath(),
            )
            disconnectInternal()
            return Result.failure(Exception(message))
        }

        ensureAttemptActive(attemptId)
        // A failed probe does not fail the connect. It only records a warning in lastError and
        // passes verified = false to markConnected.
        val startupVerified = waitForDirectConnectivity(timeoutMs = 12_000, requiredConsecutiveSuccesses = 1)
        if (startupVerified) {
            logger.info("VpnService", "Direct connectivity check passed")
        } else {
            lastError = limitedVerificationMessage()
            logger.warn(
                "VpnService",
                "Tunnel started, but external connectivity probes did not confirm traffic. Keeping VPN up with warning.",
            )
        }

        // Kill switch rules come last, after the probes, and their targets are taken from
        // localConfig, the exact text written to disk. If enabling fails, the running engine is
        // torn down rather than left up without the firewall. killSwitchApplied becomes true only
        // on success.
        if (featureSettings.killSwitchEnabled) {
            val targets = SingboxConfigBuilder.extractFirewallTargets(localConfig)
            val enableResult = killSwitchManager.enable(
                KillSwitchSession(
                    singboxExePath = singboxBinary,
                    resolvedTargets = targets,
                )
            )
            if (enableResult.isFailure) {
                disconnectInternal()
                val detail = enableResult.exceptionOrNull()?.message?.takeIf { it.isNotBlank() }
                logger.warn("VpnService", "Kill Switch enable failed: ${detail ?: "unknown error"}")
                return Result.failure(
                    Exception(detail ?: "Не удалось включить Kill Switch Windows Firewall.")
                )
            }
            killSwitchApplied = true
            logger.info("VpnService", "Kill Switch enabled")
        }

        ensureAttemptActive(attemptId)
        markConnected(attemptId, verified = startupVerified)
        return Result.success(Unit)
    }

}
