/*
 * Polls a running VPN engine process and tears the connection down when the process dies or the
 * tunnel stops carrying traffic. Every 750 ms it checks that the process is alive. An unexpected
 * exit restores the system proxy, clears the engine handle and stdout job, and sets Error. While
 * Connected on the sing-box config, it also runs a timed direct probe, falls back to recent log
 * activity, and counts consecutive failures. It mutates shared fields on the service and returns
 * after either failure path.
 */
package ru.zalsarel.dragonvpn.core.vpn

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.runProcessWatchdog(
    process: Process,
    service: VpnService,
) {
    // Counts consecutive failures only; any healthy probe or recent log activity resets it.
    var failedTunnelHealthChecks = 0
    // The first tunnel probe runs no sooner than 5 s after the watchdog starts.
    var nextTunnelHealthCheckAt = System.currentTimeMillis() + 5000L
    while (isActive) {
        delay(750L)
        if (!process.isAlive) {
            // A requested stop or an ongoing disconnect is not reported as an error, but the
            // watchdog still exits.
            if (!service.cancelRequested && service._status.value != VpnStatus.Disconnecting) {
                service.lastError = service.composeEngineFailureMessage(
                    "VPN-движок остановился",
                    service.activeLogPath ?: service.xrayLogPath,
                )
                service.logger.warn("VpnService", "VPN engine stopped unexpectedly: ${service.lastError}")
                // The kill switch is left in place, unlike the proxy, which is restored below.
                if (service.killSwitchApplied) {
                    service.logger.warn(
                        "VpnService",
                        "Kill Switch remains active after unexpected engine stop until explicit user disconnect",
                    )
                }
                if (service.proxyApplied) {
                    runCatching { service.proxyController.restore() }
                    service.proxyApplied = false
                }
                service.engineProcess = null
                service.stdoutJob?.cancel()
                service.stdoutJob = null
                service.setStatus(VpnStatus.Error)
            }
            return
        }
        // Only the sing-box config is probed; other configs get liveness checks alone.
        if (
            service._status.value == VpnStatus.Connected &&
            service.activeConfigPath == service.singboxConfigPath
        ) {
            val now = System.currentTimeMillis()
            if (now < nextTunnelHealthCheckAt) {
                continue
            }
            // Shortly after connecting, probe more often but tolerate fewer failures.
            val inWarmupWindow =
                service.connectedAtMs > 0L &&
                    (now - service.connectedAtMs) < 30000L
            val tunnelHealthy = runCatching { service.connectivityVerifier.verifyDirect() }
                .getOrDefault(false)
            // Log activity is read only when the probe fails, so a failed probe with recent
            // traffic still counts as healthy.
            val recentOutboundActivity = !tunnelHealthy && service.hasRecentSuccessfulTunnelActivity(
                service.activeLogPath,
            )
            // For example, 10 s after connecting the next probe is due in 5 s; after 30 s it is
            // due in 15 s.
            nextTunnelHealthCheckAt = now + if (inWarmupWindow) {
                5000L
            } else {
                15000L
            }
            if (tunnelHealthy || recentOutboundActivity) {
                failedTunnelHealthChecks = 0
                if (recentOutboundActivity) {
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
                // During warmup, 2 failed probes about 5 s apart disconnect; later it takes 3
                // failures spaced 15 s apart.
                val allowedFailures = if (inWarmupWindow) {
                    2
                } else {
                    3
                }
                if (failedTunnelHealthChecks >= allowedFailures) {
                    service.lastError = service.composeEngineFailureMessage(
                        "Tunnel \u0420\u0457\u0420\u0455\u0421\u201a\u0420\u00b5\u0421\u0402\u0421\u040f\u0420\u00bb \u0420\u0406\u0420\u0405\u0420\u00b5\u0421\u20ac\u0420\u0405\u0420\u0451\u0420\u2116 \u0421\u201a\u0421\u0402\u0420\u00b0\u0421\u201e\u0420\u0451\u0420\u0454",
                        service.activeLogPath ?: service.singboxLogPath,
                    )
                    service.logger.warn(
                        "VpnService",
                        "Disconnecting unhealthy tunnel: ${service.lastError}",
                    )
                    // Error is set after disconnectInternal, so it replaces whatever status that
                    // call leaves.
                    service.disconnectInternal()
                    service.setStatus(VpnStatus.Error)
                    return
                }
            }
        }
    }
}
