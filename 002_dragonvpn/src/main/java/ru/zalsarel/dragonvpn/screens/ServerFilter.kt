/*
 * Filter choices for a server list, with ordinals following this order.
 */
package ru.zalsarel.dragonvpn.screens

internal enum class ServerFilter {
    All,
    Favorites,
    Recent,
    Recommended,
}
