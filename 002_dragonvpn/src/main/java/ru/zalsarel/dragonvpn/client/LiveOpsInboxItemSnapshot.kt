/*
 * Holds one decoded inbox entry; every field has a default, so keys missing from the serialized
 * input fall back to those values.
 */
package ru.zalsarel.dragonvpn.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The created_ts key maps to createdAt, and reward stays null when absent.
 */
@Serializable
data class LiveOpsInboxItemSnapshot(
    val id: String = "",
    val state: String = "unread",
    @SerialName("created_ts") val createdAt: Long = 0,
    val expired: Boolean = false,
    val presentation: LiveOpsPresentationSnapshot = LiveOpsPresentationSnapshot(),
    val reward: LiveOpsRewardSnapshot? = null,
)
