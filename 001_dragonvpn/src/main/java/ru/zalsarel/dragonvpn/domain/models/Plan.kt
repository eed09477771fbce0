/*
 * Describes a purchasable plan; every field has a default, so serialized input may omit any key.
 */
package ru.zalsarel.dragonvpn.domain.models

import kotlinx.serialization.Serializable

@Serializable
data class Plan(
    val code: String = "",
    val name: String = "",
    val priceCents: Long = 0,
    val durationDays: Int = 30,
    val deviceLimit: Int = 3,
    val trafficLimitGb: Int = 0,
    val description: String = "",
    val isActive: Boolean = true,
    val badge: String? = null,
    val metadata: Map<String, String> = emptyMap()
) {
    /**
     * Recomputed on each read from whole cents: 1999 gives 19.99.
     */
    val price: Double get() = priceCents / 100.0
}
