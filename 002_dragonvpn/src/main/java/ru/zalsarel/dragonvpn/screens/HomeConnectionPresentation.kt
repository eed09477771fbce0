/*
 * Immutable bundle of connection texts plus the connected and can-disconnect flags.
 */
package ru.zalsarel.dragonvpn.screens

data class HomeConnectionPresentation(
    val title: String,
    val statusText: String,
    val detailsText: String,
    val isConnected: Boolean,
    val canDisconnect: Boolean
)
