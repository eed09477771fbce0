/*
 * An immutable bundle of the texts, tone, action and flags for the home gateway state; only
 * releaseNotice may be null.
 */
package ru.zalsarel.dragonvpn.screens

internal data class HomeGatewayPresentation(
    val title: String,
    val badge: String,
    val message: String,
    val tone: HomeGatewayTone,
    val action: HomeGatewayPrimaryAction,
    val actionLabel: String,
    val actionEnabled: Boolean,
    val showProgress: Boolean,
    val releaseNotice: String?,
)
