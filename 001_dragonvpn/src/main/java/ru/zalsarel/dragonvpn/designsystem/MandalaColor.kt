/*
 * Offers eight fixed mandala colors, each an opaque ARGB value packed into a Long, with a
 * user-facing name.
 */
package ru.zalsarel.dragonvpn.designsystem

enum class MandalaColor(val hex: Long, val displayName: String) {
    CYAN(0xFF00D4FF, "Циан"),
    TURQUOISE(0xFF00FFF7, "Бирюза"),
    GREEN(0xFF10B981, "Зелёный"),
    BLUE(0xFF3B82F6, "Синий"),
    PURPLE(0xFF8B5CF6, "Фиолетовый"),
    PINK(0xFFEC4899, "Розовый"),
    GOLD(0xFFFBBF24, "Золотой"),
    RED(0xFFEF4444, "Красный")
}
