/*
 * Supervises a running engine process from a coroutine, polling every 750 ms until the coroutine
 * is cancelled or the process exits. While the service is connected on the sing-box config, it
 * probes the tunnel now and then and switches between Connected and ConnectedWithWarnings, never
 * tearing the tunnel down. When the process dies on its own, it records a failure message,
 * restores the system proxy, clears the process and stdout job, and hands off to
 * scheduleReconnect.
 */
package ru.zalsarel.dragonvpn.core.vpn

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.runProcessWatchdog(service: VpnService, process: Process) {
    var failedTunnelHealthChecks = 0
    var nextTunnelHealthCheckAt = System.currentTimeMillis() + 5_000L
    while (true) {
        if (!isActive) {
            return
        }
        delay(750L)
        if (!process.isAlive) {
            break
        }

        // Probes are skipped while not connected or when another config is active, and the failure
        // count is left as it stands.
        if (!service._status.value.isConnectedState() || service.activeConfigPath != service.singboxConfigPath) {
            continue
        }

        val now = System.currentTimeMillis()
        if (now < nextTunnelHealthCheckAt) {
            continue
        }

        // Within 30 s of connecting, checks run every 5 s and two failures raise a warning. After
        // that, checks run every 15 s and three failures are needed.
        val inWarmupWindow = service.connectedAtMs > 0L && now - service.connectedAtMs < 30_000L
        val tunnelHealthy = runCatching { service.connectivityVerifier.verifyDirect() }.getOrDefault(false)
        // The sing-box log is read only when the direct probe fails.
        val recentOutboundActivity = !tunnelHealthy && service.hasRecentSuccessfulTunnelActivity(service.activeLogPath)
        nextTunnelHealthCheckAt = now + if (inWarmupWindow) 5_000L else 15_000L

        if (tunnelHealthy || recentOutboundActivity) {
            failedTunnelHealthChecks = 0
            if (service._status.value == VpnStatus.ConnectedWithWarnings) {
                service.lastError = null
                service.setStatus(VpnStatus.Connected)
            }
            if (!tunnelHealthy && recentOutboundActivity) {
                service.logger.info("VpnService", "Tunnel health probe failed, but recent outbound activity in sing-box log confirms live traffic")
            }
            continue
        } else {
            failedTunnelHealthChecks++
            service.logger.warn("VpnService", "Tunnel health probe failed while VPN is connected (attempt $failedTunnelHealthChecks)")
            val allowedFailures = if (inWarmupWindow) 2 else 3
            if (failedTunnelHealthChecks >= allowedFailures) {
                service.lastError = service.limitedVerificationMessage()
                service.logger.warn("VpnService", "Tunnel health probes are inconclusive; keeping VPN up with warning")
                service.setStatus(VpnStatus.ConnectedWithWarnings)
                // Clamping stops the counter from growing, so one success still resets it.
                failedTunnelHealthChecks = allowedFailures
            }
        }
    }

    // A user-requested stop also ends the process, so it is not reported as a failure.
    if (service.cancelRequested || service._status.value == VpnStatus.Disconnecting) {
        return
    }

    val logRef = service.activeLogPath ?: service.xrayLogPath
    service.lastError = service.composeEngineFailureMessage("VPN-движок остановился", logRef)
    service.logger.warn("VpnService", "VPN engine stopped unexpectedly: ${service.lastError}")
    if (service.killSwitchApplied) {
        service.logger.warn("VpnService", "Kill Switch remains active after unexpected engine stop until explicit user disconnect")
    }
    if (service.proxyApplied) {
        runCatching { service.proxyController.restore() }
        service.proxyApplied = false
    }
    service.engineProcess = null
    service.stdoutJob?.cancel()
    service.stdoutJob = null
    service.scheduleReconnect(DesktopDisconnectReason.EngineExited)
}
