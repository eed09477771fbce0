/*
 * Shapes a mandala can take; the settings codec stores and matches them by name.
 */
package ru.zalsarel.dragonvpn.designsystem

enum class MandalaShape {
    DISABLED,
    JELLYFISH,
    CIRCLE,
    TRIANGLE,
    SQUARE,
    SPIRAL,
    CUSTOM,
}
