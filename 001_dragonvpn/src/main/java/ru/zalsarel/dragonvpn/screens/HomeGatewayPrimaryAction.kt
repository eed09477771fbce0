/*
 * Lists the five primary actions a HomeGatewayPresentation can carry, including None.
 */
package ru.zalsarel.dragonvpn.screens

internal enum class HomeGatewayPrimaryAction {
    Configure,
    Retry,
    CancelStart,
    Disable,
    None,
}
