/*
 * Models a server reply carrying up to three link strings; each field is nullable and becomes null
 * when absent from the JSON.
 */
package ru.zalsarel.dragonvpn.core.network

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
data class LinkResponse(
    @JsonNames("subscriptionUrl")
    val subscriptionUrl: String? = null,
    @JsonNames("vlessUrl")
    val vlessUrl: String? = null,
    @JsonNames("qrPayload")
    val qrPayload: String? = null,
)
