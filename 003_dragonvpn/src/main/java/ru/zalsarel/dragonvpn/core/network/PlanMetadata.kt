package ru.zalsarel.dragonvpn.core.network

import kotlinx.serialization.Serializable

/**
 * Optional UI hints for a plan, such as a badge.
 */
@Serializable
data class PlanMetadata(
    val badge: String? = null,
)
