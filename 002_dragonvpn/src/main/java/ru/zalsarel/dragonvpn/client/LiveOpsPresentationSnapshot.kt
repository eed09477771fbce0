/*
 * Carries a serializable localized title and body plus revision; locale defaults to ru.
 */
package ru.zalsarel.dragonvpn.client

import kotlinx.serialization.Serializable

@Serializable
data class LiveOpsPresentationSnapshot(
    val locale: String = "ru",
    val revision: String = "",
    val title: String = "",
    val body: String = ""
)
