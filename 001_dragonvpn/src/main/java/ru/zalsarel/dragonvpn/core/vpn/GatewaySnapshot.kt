/*
 * Immutable gateway status value whose defaults describe a disabled gateway with attempt 0, no
 * upstream or downstream kind, zero clients and no reason.
 */
package ru.zalsarel.dragonvpn.core.vpn

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
data class GatewaySnapshot(
    val phase: GatewayPhase = GatewayPhase.Disabled,
    val attemptId: Long = 0L,
    val upstreamKind: String? = null,
    val downstreamKind: String? = null,
    val clientCount: Int = 0,
    val reason: String? = null,
)
