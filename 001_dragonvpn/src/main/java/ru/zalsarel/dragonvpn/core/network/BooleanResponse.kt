/*
 * Reply with a single ok flag, false when the field is missing.
 */
package ru.zalsarel.dragonvpn.core.network

import kotlinx.serialization.Serializable

@Serializable
data class BooleanResponse(
    val ok: Boolean = false,
)
