/*
 * Possible results of a connection control: connect, disconnect, open profile or plans, or None.
 */
package ru.zalsarel.dragonvpn.screens

enum class HomeConnectionAction {
    Connect,
    Disconnect,
    OpenProfile,
    OpenPlans,
    None,
}
