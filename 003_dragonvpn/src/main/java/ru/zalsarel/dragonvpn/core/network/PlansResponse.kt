/*
 * Wraps the plans list so kotlinx.serialization handles it as one object.
 */
package ru.zalsarel.dragonvpn.core.network

import kotlinx.serialization.Serializable

@Serializable
data class PlansResponse(
    val plans: List<PlanDto>
)
