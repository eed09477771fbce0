/*
 * Three theme choices a caller can select: System, Dark and Light.
 */
package ru.zalsarel.dragonvpn.core.storage

enum class AppThemeMode {
    System,
    Dark,
    Light,
}
