package ru.zalsarel.dragonvpn.core.vpn

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized gateway status. Only [phase] is required; every other field falls back to its
 * default when missing.
 */
@Serializable
data class GatewayStatusSnapshot(
    val phase: String,
    @SerialName("attempt_id") val attemptId: Long = 0,
    @SerialName("upstream_kind") val upstreamKind: String? = null,
    /**
     * Which downstream the gateway started this attempt with; `null` when not reported.
     */
    @SerialName("downstream_kind") val downstreamKind: String? = null,
    @SerialName("client_count") val clientCount: Int = 0,
    val reason: String? = null,
    @SerialName("correlation_id") val correlationId: String? = null,
)
