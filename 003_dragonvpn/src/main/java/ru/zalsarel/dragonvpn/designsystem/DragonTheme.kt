/*
 * Defines a dark and a light brand palette with matching Material 3 color schemes, and exposes the
 * brand colors as top-level getters that read DragonRuntimePalette.current. DragonVpnTheme picks
 * dark or light from AppThemeMode and stores the chosen palette in DragonRuntimePalette.current.
 * It then wraps content in MaterialTheme with the matching scheme, so getters read inside that
 * content follow the selected mode.
 */
package ru.zalsarel.dragonvpn.designsystem

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import ru.zalsarel.dragonvpn.core.storage.AppThemeMode

/**
 * Dragon Security · design language.
 * Тема динамическая (dark/light) через DragonPalette.
 */

internal val DragonDarkPalette = DragonPalette(
    background = Color(0xFF09090B),
    surface = Color(0xFF101014),
    surfaceSoft = Color(0xFF18161C),
    surfaceCard = Color(0xFF141218),
    text = Color(0xFFF8FAFC),
    muted = Color(0xFFA1A1AA),
    subtle = Color(0xFF52525B),
    gold = Color(0xFFF59E0B),
    gold2 = Color(0xFFFBBF24),
    goldDim = Color(0xFFD97706),
    green = Color(0xFF10B981),
    ice = Color(0xFF9FD4FF),
    rose = Color(0xFFFF8CA8),
)

/**
 * Private, so other code reaches these colors only through DragonRuntimePalette.current;
 * DragonLightScheme below also reads them directly.
 */
private val DragonLightPalette = DragonPalette(
    background = Color(0xFFF8F5EF),
    surface = Color(0xFFFFFFFF),
    surfaceSoft = Color(0xFFF0E7D8),
    surfaceCard = Color(0xFFFFFCF7),
    text = Color(0xFF17120B),
    muted = Color(0xFF5F5447),
    subtle = Color(0xFF8A7A67),
    gold = Color(0xFFD97706),
    gold2 = Color(0xFFF59E0B),
    goldDim = Color(0xFF92400E),
    green = Color(0xFF047857),
    ice = Color(0xFF0369A1),
    rose = Color(0xFFBE123C),
)

// Композитные брендовые цвета — семантические геттеры над DragonRuntimePalette.
val dragonBackground get() = DragonRuntimePalette.current.background
/**
 * Each getter reads DragonRuntimePalette.current on every access, so its value is not fixed and
 * changes once DragonVpnTheme assigns a different palette.
 */
val dragonSurface get() = DragonRuntimePalette.current.surface
val dragonSurfaceSoft get() = DragonRuntimePalette.current.surfaceSoft
val dragonSurfaceCard get() = DragonRuntimePalette.current.surfaceCard
val dragonGold get() = DragonRuntimePalette.current.gold
val dragonGold2 get() = DragonRuntimePalette.current.gold2
val dragonGoldDim get() = DragonRuntimePalette.current.goldDim
val dragonGoldGlow = Color(0x4DF59E0B)   // gold @ ~30% — фиксированный, не тема-зависим
val dragonGreen get() = DragonRuntimePalette.current.green
val dragonIce get() = DragonRuntimePalette.current.ice
val dragonRose get() = DragonRuntimePalette.current.rose

// Совместимые алиасы.
val dragonAmber get() = dragonGold
/**
 * Aliases resolve through the primary getters, so they follow the current palette as well.
 */
val dragonCyan get() = dragonIce
val dragonRed get() = dragonRose

val dragonText get() = DragonRuntimePalette.current.text
val dragonMuted get() = DragonRuntimePalette.current.muted
val dragonSubtle get() = DragonRuntimePalette.current.subtle

/** Градиент золотых кнопок: gold2 → goldDim. */
val dragonGradGold get() = listOf(dragonGold2, dragonGoldDim)
/** Градиент текста: gold2 → gold → goldDim. */
val dragonGradText get() = listOf(dragonGold2, dragonGold, dragonGoldDim)

/**
 * Built once, when this file's top-level values are initialized. Its dragon* entries capture
 * whatever palette DragonRuntimePalette.current holds at that moment and do not follow later
 * assignments.
 */
private val DragonDarkScheme = darkColorScheme(
    primary = dragonGold,
    onPrimary = Color(0xFF1A0A00),            // черный текст на золоте
    primaryContainer = dragonGold.copy(alpha = 0.15f),
    onPrimaryContainer = dragonGold2,

    secondary = dragonGreen,
    onSecondary = Color(0xFF07170F),
    secondaryContainer = dragonGreen.copy(alpha = 0.12f),
    onSecondaryContainer = dragonGreen,

    tertiary = dragonIce,
    onTertiary = Color(0xFF001A2E),

    error = dragonRose,
    onError = Color(0xFF1A0008),

    background = dragonBackground,
    onBackground = dragonText,
    surface = dragonSurface,
    onSurface = dragonText,
    surfaceVariant = dragonSurfaceSoft,
    onSurfaceVariant = dragonMuted,

    outline = Color(0x14FFFFFF),
    outlineVariant = Color(0x22F59E0B),
)

// Светлая схема строится напрямую из светлой палитры.
private val DragonLightScheme = lightColorScheme(
    primary = DragonLightPalette.gold,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFFFE7B8),
    onPrimaryContainer = Color(0xFF2B1700),

    secondary = DragonLightPalette.green,
    onSecondary = Color(0xFFFFFFFF),
    secondaryContainer = Color(0xFFD6F7E6),
    onSecondaryContainer = Color(0xFF002B17),

    tertiary = DragonLightPalette.ice,
    onTertiary = Color(0xFFFFFFFF),

    error = DragonLightPalette.rose,
    onError = Color(0xFFFFFFFF),

    background = DragonLightPalette.background,
    onBackground = DragonLightPalette.text,
    surface = DragonLightPalette.surface,
    onSurface = DragonLightPalette.text,
    surfaceVariant = DragonLightPalette.surfaceSoft,
    onSurfaceVariant = DragonLightPalette.muted,

    outline = Color(0x332C2013),
    outlineVariant = Color(0x33D97706),
)

@Composable
fun DragonVpnTheme(
    themeMode: AppThemeMode = AppThemeMode.System,
    content: @Composable () -> Unit,
) {
    // Example: System with the device in dark mode gives true, which selects DragonDarkPalette and
    // DragonDarkScheme. Light gives false whatever the device setting.
    val dark = when (themeMode) {
        AppThemeMode.System -> isSystemInDarkTheme()
        AppThemeMode.Dark -> true
        AppThemeMode.Light -> false
    }
    // This must run before MaterialTheme composes content, so getters read during that composition
    // see the palette for this mode. It is reassigned on every recomposition of this function.
    DragonRuntimePalette.current = if (dark) DragonDarkPalette else DragonLightPalette
    // Scheme and palette are chosen from the same flag, so Material components and the dragon*
    // getters use one mode.
    MaterialTheme(
        colorScheme = if (dark) DragonDarkScheme else DragonLightScheme,
        typography = dragonTypography,
        content = content,
    )
}
