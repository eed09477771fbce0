package ru.zalsarel.dragonvpn.screens

/**
 * Data class, so presentations with equal fields compare equal.
 */
data class HomeConnectionPresentation(
    val title: String,
    val badge: String,
    val message: String,
    val showMetrics: Boolean,
    val buttonEnabled: Boolean
)
