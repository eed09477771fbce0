/*
 * Describes a serializable plan whose fields all have defaults, so missing keys decode as zero
 * price, 30 days and 3 devices; price turns 1999 cents into 19.99.
 */
package ru.zalsarel.dragonvpn.domain.models

import kotlinx.serialization.Serializable

@Serializable
data class Plan(
    val code: String = "",
    val name: String = "",
    val priceCents: Long = 0L,
    val durationDays: Int = 30,
    val deviceLimit: Int = 3,
    val trafficLimitGb: Int = 0,
    val description: String = "",
    val isActive: Boolean = true,
    val badge: String? = null,
) {
    /** Price as a decimal amount, derived from [priceCents]. */
    val price: Double get() = priceCents / 100.0
}
