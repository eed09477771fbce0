/*
 * Holds a trial-status reply decoded by kotlinx.serialization; absent fields default to false,
 * zero or null.
 */
package ru.zalsarel.dragonvpn.core.network

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * A reply without expiresAt leaves it null.
 */
@Serializable
data class TrialStatusResponse(
    val available: Boolean = false,
    val used: Boolean = false,
    val eligible: Boolean = false,
    val expiresAt: Long? = null,
    @JsonNames("daysLeft")
    val daysLeft: Int = 0,
)
