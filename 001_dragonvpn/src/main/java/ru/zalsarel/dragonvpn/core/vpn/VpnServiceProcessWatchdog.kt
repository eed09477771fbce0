/*
 * Watches a running engine process for the VPN service, waking every 750 ms until the scope ends.
 * If the engine exits and no disconnect was requested, it clears the service's kill switch, proxy,
 * process and stdout reader state, then schedules a reconnect. While connected on the sing-box
 * config, it also probes tunnel health and moves the status between Connected and
 * ConnectedWithWarnings. All of this reads and writes mutable fields on the service, so those
 * fields are shared with the service's own code.
 */
package ru.zalsarel.dragonvpn.core.vpn

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal object VpnServiceProcessWatchdog {
    /**
     * Polls the engine process while [scope] is active: reacts to an unexpected engine exit
     * and periodically probes tunnel health while the sing-box config is the active one.
     */
    suspend fun run(
        scope: CoroutineScope,
        process: Process,
        service: VpnService,
    ) {
        var failedTunnelHealthChecks = 0
        // The first health probe waits at least 5 s after the watchdog starts.
        var nextTunnelHealthCheckAt = System.currentTimeMillis() + 5000L

        while (scope.isActive) {
            delay(750L)
            if (!process.isAlive) {
                // A requested cancel or an ongoing disconnect means the exit was expected, so the
                // loop returns without an error or a reconnect.
                if (service.cancelRequested || service._status.value == VpnStatus.Disconnecting) {
                    return
                }

                service.notifyGatewayTunnelUnavailable("engine_exited")

                val activePath = service.activeLogPath ?: service.xrayLogPath
                service.lastError = service.composeEngineFailureMessage(
                    "VPN-движок остановился",
                    activePath,
                )
                service.logger.warn("VpnService", "VPN engine stopped unexpectedly: ${service.lastError}")

                // If the kill switch cannot be lifted, the loop ends in Error status and no
                // reconnect is scheduled.
                if (!service.disableKillSwitchAfterUnexpectedEngineExit()) {
                    service.lastError = "VPN-движок остановился, но защитную блокировку Windows не удалось снять. Отключите VPN и повторите подключение."
                    service.setStatus(VpnStatus.Error)
                    return
                }

                // The proxy is restored only if it was applied. runCatching swallows a restore
                // failure, and the flag is cleared either way.
                if (service.proxyApplied) {
                    runCatching { service.proxyController.restore() }
                    service.proxyApplied = false
                }
                service.engineProcess = null
                service.stdoutJob?.cancel()
                service.stdoutJob = null
                service.scheduleReconnect(DesktopDisconnectReason.EngineExited)
                return
            }

            // Only a connected state on the sing-box config gets health probes. Any other config
            // is watched only for engine exit.
            if (!service._status.value.isConnectedState() || service.activeConfigPath != service.singboxConfigPath) {
                continue
            }

            val now = System.currentTimeMillis()
            if (now < nextTunnelHealthCheckAt) {
                continue
            }
            val startedAt = service.connectedAtMs
            // Warmup lasts 30 s from a nonzero connectedAtMs. For example, with connectedAtMs
            // 10000 and now 35000, the gap is 25000, so the probe counts as warmup.
            val isInWarmupWindow = startedAt > 0L && now - startedAt < 30000L
            val healthy = runCatching { service.connectivityVerifier.verifyDirect() }.getOrDefault(false)
            // The sing-box log is read only when the direct probe failed. A probe that throws also
            // counts as a failure.
            val hasRecentActivity = !healthy && service.hasRecentSuccessfulTunnelActivity(service.activeLogPath)
            // The next probe comes 5 s later during warmup and 15 s later otherwise.
            nextTunnelHealthCheckAt = now + if (isInWarmupWindow) 5000L else 15000L
            if (healthy || hasRecentActivity) {
                failedTunnelHealthChecks = 0
                // A successful probe resets the failure count and returns a warned connection to
                // Connected.
                if (service._status.value == VpnStatus.ConnectedWithWarnings) {
                    service.lastError = null
                    service.setStatus(VpnStatus.Connected)
                }
                if (hasRecentActivity) {
                    service.logger.info(
                        "VpnService",
                        "Tunnel health probe failed, but recent outbound activity in sing-box log confirms live traffic",
                    )
                }
            } else {
                failedTunnelHealthChecks += 1
                service.logger.warn(
                    "VpnService",
                    "Tunnel health probe failed while VPN is connected (attempt $failedTunnelHealthChecks)",
                )
                // During warmup two straight failures raise the warning; otherwise it takes three.
                val warmupFailureThreshold = if (isInWarmupWindow) 2 else 3
                if (failedTunnelHealthChecks >= warmupFailureThreshold) {
                    service.lastError = service.limitedVerificationMessage()
                    service.logger.warn(
                        "VpnService",
                        "Tunnel health probes are inconclusive; keeping VPN up with warning",
                    )
                    service.notifyGatewayTunnelUnavailable("tunnel_health_check_failed")
                    service.setStatus(VpnStatus.ConnectedWithWarnings)
                    // The counter is held at the threshold, so each further failure repeats the
                    // notification and warning until a success resets it to 0.
                    failedTunnelHealthChecks = warmupFailureThreshold
                }
            }
        }
    }
}
