/*
 * Drives a connection-sharing gateway through its phases (checking, starting, ready, stopping and
 * the resting phases) and publishes each step as an immutable snapshot in a state flow. Requests
 * and asynchronous results follow one path: setup asks for a capability check, onCapabilityResult
 * enables, and disable or a lost tunnel stops, with the outcome reported through onStopResult.
 * Each request raises attemptId, and results that carry an older id are dropped. Pending settings,
 * the start correlation id and the stop flag are shared state, and every public method is
 * synchronized on the controller.
 */
package ru.zalsarel.dragonvpn.core.vpn

import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class GatewayController(private val callbacks: GatewayCallbacks) {
    private val _state = MutableStateFlow(GatewaySnapshot())
    val state: StateFlow<GatewaySnapshot> = _state.asStateFlow()

    /**
     * Non-null only while a capability check is outstanding; onTunnelUnavailable and syncFromAgent
     * read it as "check in flight".
     */
    private var pendingSettings: GatewaySettings? = null
    /**
     * Set when enable is requested, so that agent status can be matched to this start while the
     * phase is Starting.
     */
    private var startCorrelationId: String? = null
    /**
     * True from stop until a matching onStopResult; it makes disable a no-op and makes
     * syncFromAgent skip.
     */
    private var stopInFlight: Boolean = false
    /**
     * Becomes the reason of the final snapshot, and "tunnel_unhealthy" turns the final phase into
     * Blocked instead of Disabled.
     */
    private var reasonAfterStop: String? = null

    @Synchronized
    fun setup(settings: GatewaySettings, tunnelReady: Boolean, repairMissingHelper: Boolean = false) {
        val current = _state.value
        // A call while an attempt is running or already Ready does nothing; Disabled,
        // WaitingForVpn, Error, Unsupported and Blocked allow a new attempt.
        if (current.phase in setOf(GatewayPhase.Checking, GatewayPhase.Starting, GatewayPhase.Stopping, GatewayPhase.Ready)) return
        startCorrelationId = null
        // For example, attemptId 3 becomes 4, and the capability result must echo 4 to be
        // accepted.
        val newAttemptId = current.attemptId + 1L

        // No settings are kept here, so a later setup call is needed once the tunnel is up.
        if (!tunnelReady) {
            _state.value = GatewaySnapshot(GatewayPhase.WaitingForVpn, newAttemptId)
            return
        }

        pendingSettings = settings
        _state.value = GatewaySnapshot(GatewayPhase.Checking, newAttemptId)

        if (repairMissingHelper) {
            callbacks.repairAndCheckCapabilities(settings, newAttemptId)
        } else {
            callbacks.checkCapabilities(settings, newAttemptId)
        }
    }

    @Synchronized
    fun disable() {
        val current = _state.value
        if (stopInFlight) {
            return
        }
        // A Stopping phase reached without stop() (see onStartResult) keeps its earlier reason;
        // cancelling a check or start is recorded as "gateway_start_cancelled".
        val stopReason = when {
            current.phase == GatewayPhase.Stopping -> reasonAfterStop
            current.phase == GatewayPhase.Checking || current.phase == GatewayPhase.Starting -> "gateway_start_cancelled"
            else -> null
        }
        stop(stopReason)
    }

    private fun stop(reason: String?) {
        pendingSettings = null
        startCorrelationId = null
        reasonAfterStop = reason
        stopInFlight = true
        // For example, id 4 becomes Stopping with id 5, callbacks.stop(5) is called, and
        // onStopResult must report 5.
        val stopAttemptId = _state.value.attemptId + 1L
        _state.value = GatewaySnapshot(GatewayPhase.Stopping, stopAttemptId)
        callbacks.stop(stopAttemptId)
    }

    @Synchronized
    fun onStopResult(stopped: Boolean, reason: String? = null, attemptId: Long) {
        val current = _state.value
        // Ignore results that do not belong to the current stop attempt.
        if (!stopInFlight || current.attemptId != attemptId) return
        stopInFlight = false
        _state.value = if (stopped) {
            GatewaySnapshot(
                if (reasonAfterStop == "tunnel_unhealthy") GatewayPhase.Blocked else GatewayPhase.Disabled,
                attemptId,
                reason = reasonAfterStop
            )
        } else {
            // On failure the phase stays Stopping and stopInFlight is cleared, so disable can try
            // again.
            current.copy(reason = reason ?: "gateway_cleanup_failed")
        }
    }

    @Synchronized
    fun onTunnelUnavailable(agentOwnsCleanup: Boolean = false) {
        val current = _state.value
        // Dropping the settings makes the later capability result return at its first check;
        // attemptId is kept.
        if (pendingSettings != null) {
            pendingSettings = null
            _state.value = GatewaySnapshot(GatewayPhase.WaitingForVpn, current.attemptId)
        } else if (!agentOwnsCleanup && current.phase in setOf(GatewayPhase.Ready, GatewayPhase.Starting)) {
            stop("tunnel_unhealthy")
        }
    }

    @Synchronized
    fun onCapabilityResult(supported: Boolean, reason: String? = null, attemptId: Long, tunnelReady: Boolean) {
        val settings = pendingSettings ?: return
        val current = _state.value
        if (current.attemptId != attemptId) return
        pendingSettings = null
        // A failed check ends the attempt in Unsupported or Error, depending on the reason.
        if (!supported) {
            _state.value = current.copy(
                phase = capabilityFailurePhase(reason),
                reason = reason ?: "unsupported_hardware"
            )
        } else if (!tunnelReady) {
            // The tunnel dropped during the check, so the attempt waits and the settings are gone.
            _state.value = current.copy(phase = GatewayPhase.WaitingForVpn)
        } else {
            // A fresh random id for each start lets agent status from older starts be told apart.
            val correlationId = "gateway-${UUID.randomUUID()}"
            startCorrelationId = correlationId
            _state.value = current.copy(phase = GatewayPhase.Starting)
            callbacks.enable(settings, attemptId, correlationId)
        }
    }

    private fun capabilityFailurePhase(reason: String?): GatewayPhase =
        when (reason) {
            "required_app_missing",
            "hotspot_not_supported",
            "tethering_blocked_by_policy",
            "tethering_unavailable_on_windows_sku",
            "hosted_network_not_supported",
            "missing_wifi_control_capability",
            "tethering_blocked_by_operator",
            "tethering_capability_unknown",
            "unsupported_wifi_adapter",
            "unsupported_hardware" -> GatewayPhase.Unsupported
            else -> GatewayPhase.Error
        }

    @Synchronized
    fun onStartResult(ready: Boolean, upstreamKind: String? = null, downstreamKind: String? = null, reason: String? = null, attemptId: Long? = null) {
        // Results that arrive outside Starting are dropped; a null attemptId skips the id check.
        if (_state.value.phase != GatewayPhase.Starting) return
        if (attemptId != null && attemptId != _state.value.attemptId) return
        // Cleanup reasons move to Stopping without calling callbacks.stop or setting stopInFlight,
        // so only disable or agent status can finish it.
        if (!ready && requiresCleanup(reason)) {
            _state.value = _state.value.copy(
                phase = GatewayPhase.Stopping,
                clientCount = 0,
                reason = reason
            )
            reasonAfterStop = "gateway_start_cancelled"
            return
        }
        _state.value = _state.value.copy(
            phase = if (ready) GatewayPhase.Ready else GatewayPhase.Error,
            upstreamKind = upstreamKind,
            downstreamKind = downstreamKind,
            reason = if (ready) null else reason ?: "gateway_start_failed"
        )
    }

    // A failed start with these reasons leaves state that still has to be cleaned up.
    private fun requiresCleanup(reason: String?): Boolean =
        reason == "gateway_start_unconfirmed" || reason?.startsWith("gateway_cleanup_failed") == true

    @Synchronized
    fun syncFromAgent(remote: GatewayStatusSnapshot, expectedLocal: GatewaySnapshot = _state.value) {
        // Skip remote status if local state changed meanwhile or a local operation is still running.
        if (_state.value != expectedLocal || pendingSettings != null || stopInFlight) return
        val local = _state.value
        // Lower-cased so that "Ready" and "ready" are treated alike.
        val remotePhase = remote.phase.lowercase(Locale.ROOT)
        when (local.phase) {
            GatewayPhase.Starting -> {
                val correlationId = startCorrelationId
                // While a known start is running, only a terminal status that carries the same
                // correlation id is taken.
                if (correlationId != null && (remote.correlationId != correlationId || remotePhase !in setOf("ready", "blocked", "error", "unsupported"))) {
                    return
                }
            }
            GatewayPhase.Stopping -> {
                // An unconfirmed start is left to disable; the agent cannot clear it.
                if (local.reason == "gateway_start_unconfirmed") return
                // Only "disabled" or a status that still needs cleanup can move a Stopping phase
                // on.
                if (remotePhase != "disabled" && !requiresCleanup(remote.reason)) return
            }
            GatewayPhase.Disabled,
            GatewayPhase.WaitingForVpn,
            GatewayPhase.Error,
            GatewayPhase.Unsupported -> {
                // After any local attempt, resting phases ignore the agent; only the initial
                // snapshot (attemptId 0) adopts remote status.
                if (local.attemptId > 0) return
            }
            GatewayPhase.Ready,
            GatewayPhase.Blocked,
            GatewayPhase.Checking -> Unit
        }
        // Both spellings of waiting for VPN map to Disabled, and unknown phases map to Error.
        val phase = when (remotePhase) {
            "disabled",
            "waiting_for_vpn",
            "waitingforvpn" -> GatewayPhase.Disabled
            "checking" -> GatewayPhase.Checking
            "starting" -> GatewayPhase.Starting
            "ready" -> GatewayPhase.Ready
            "blocked" -> GatewayPhase.Blocked
            "error" -> if (requiresCleanup(remote.reason)) GatewayPhase.Stopping else GatewayPhase.Error
            "unsupported" -> capabilityFailurePhase(remote.reason)
            else -> GatewayPhase.Error
        }
        // A remote cleanup-required error during a start makes a later disable report the start as
        // cancelled.
        if (phase == GatewayPhase.Stopping && local.phase == GatewayPhase.Starting) {
            reasonAfterStop = "gateway_start_cancelled"
        }
        if (phase == GatewayPhase.Disabled) {
            startCorrelationId = null
        }
        // A negative client count becomes 0; healthy phases carry no reason, and the others fall
        // back to "gateway_status_invalid".
        _state.value = _state.value.copy(
            phase = phase,
            upstreamKind = remote.upstreamKind,
            downstreamKind = remote.downstreamKind,
            clientCount = remote.clientCount.coerceAtLeast(0),
            reason = if (phase in setOf(GatewayPhase.Disabled, GatewayPhase.Checking, GatewayPhase.Starting, GatewayPhase.Ready)) {
                null
            } else {
                remote.reason ?: "gateway_status_invalid"
            }
        )
    }
}
