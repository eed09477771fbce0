/*
 * Deserializable flags for three key protection methods; any field absent from the JSON decodes as
 * false.
 */
package ru.zalsarel.dragonvpn.core.network

import kotlinx.serialization.Serializable

@Serializable
data class KeyProtectionMethodsResponse(
    val google: Boolean = false,
    val telegram: Boolean = false,
    val password: Boolean = false,
)
