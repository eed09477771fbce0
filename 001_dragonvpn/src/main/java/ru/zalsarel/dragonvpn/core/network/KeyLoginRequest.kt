/*
 * Kotlinx-serializable request body whose only field is a key string.
 */
package ru.zalsarel.dragonvpn.core.network

import kotlinx.serialization.Serializable

@Serializable
data class KeyLoginRequest(
    val key: String,
)
