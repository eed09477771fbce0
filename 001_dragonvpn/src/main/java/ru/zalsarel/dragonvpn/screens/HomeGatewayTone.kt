/*
 * Lists the five tones a HomeGatewayPresentation can carry, from Neutral to Error.
 */
package ru.zalsarel.dragonvpn.screens

internal enum class HomeGatewayTone {
    Neutral,
    Info,
    Success,
    Warning,
    Error,
}
