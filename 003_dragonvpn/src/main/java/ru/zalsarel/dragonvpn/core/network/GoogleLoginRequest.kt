/*
 * Serializable request body carrying one required credential string, encoded through
 * kotlinx.serialization.
 */
package ru.zalsarel.dragonvpn.core.network

import kotlinx.serialization.Serializable

@Serializable
data class GoogleLoginRequest(
    val credential: String,
)
