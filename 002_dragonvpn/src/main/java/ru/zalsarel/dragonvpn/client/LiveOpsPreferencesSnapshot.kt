/*
 * Deserialized app-message opt-in flag read from "app_message_opt_in", false when the key is
 * absent.
 */
package ru.zalsarel.dragonvpn.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LiveOpsPreferencesSnapshot(
    @SerialName("app_message_opt_in")
    val appMessageOptIn: Boolean = false,
)
