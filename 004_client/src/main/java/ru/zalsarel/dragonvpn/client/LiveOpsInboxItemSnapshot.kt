/*
 * Holds one live-ops inbox item decoded by kotlinx.serialization, mapping snake_case payload keys
 * onto Kotlin properties.
 */
package ru.zalsarel.dragonvpn.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so payloads lacking keys still decode: state reads as unread,
 * expiry and read times stay null, and creation time becomes zero.
 */
@Serializable
data class LiveOpsInboxItemSnapshot(
    val id: String = "",
    @SerialName("content_key")
    val contentKey: String = "",
    @SerialName("content_revision")
    val contentRevision: String = "",
    val destination: String = "",
    val state: String = "unread",
    @SerialName("expires_ts")
    val expiresAt: Long? = null,
    @SerialName("read_ts")
    val readAt: Long? = null,
    @SerialName("created_ts")
    val createdAt: Long = 0,
    val expired: Boolean = false,
    val presentation: LiveOpsPresentationSnapshot = LiveOpsPresentationSnapshot(),
    val reward: LiveOpsRewardSnapshot? = null,
)
