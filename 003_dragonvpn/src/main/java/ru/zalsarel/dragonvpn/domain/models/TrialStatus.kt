/*
 * Serializable trial state; defaults let kotlinx.serialization decode input that omits any of its
 * fields.
 */
package ru.zalsarel.dragonvpn.domain.models

import kotlinx.serialization.Serializable

@Serializable
data class TrialStatus(
    val available: Boolean = false,
    val used: Boolean = false,
    val eligible: Boolean = false,
    val expiresAt: Long? = null,
    val daysLeft: Int = 0,
)
