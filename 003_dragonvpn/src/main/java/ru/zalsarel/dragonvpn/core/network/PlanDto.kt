package ru.zalsarel.dragonvpn.core.network

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * VPN plan: price, duration, device and traffic limits.
 */
@Serializable
data class PlanDto(
    val code: String,
    val name: String,
    val priceCents: Long,
    val durationDays: Int,
    val deviceLimit: Int,
    val trafficLimitGb: Int = 0,
    val description: String = "",
    val isActive: Boolean = true,
    val metadata: Map<String, JsonElement> = emptyMap(),
)
