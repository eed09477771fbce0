/*
 * Defines dark and light colour sets and Material colour schemes, and picks between them by theme
 * mode. DragonVpnTheme decides dark or light, stores the matching palette in
 * DragonRuntimePalette.current, then wraps the content in MaterialTheme with the matching scheme
 * and DragonTypography. The top-level Dragon colour getters read that shared palette on each
 * access, so they give the chosen mode's colours only after DragonVpnTheme has run.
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
 * Dark colour set, and also the initial value of DragonRuntimePalette.current, so getters read
 * before any theme call yield these colours.
 */
internal val DragonDarkPalette = DragonPalette(
    background = Color(0xFF09090B),
    surface = Color(0xFF101014),
    surfaceSoft = Color(0xFF18161C),
    surfaceCard = Color(0xFF141218),
    gold = Color(0xFFF59E0B),
    gold2 = Color(0xFFFBBF24),
    goldDim = Color(0xFFD97706),
    green = Color(0xFF10B981),
    ice = Color(0xFF9FD4FF),
    rose = Color(0xFFFF8CA8),
    text = Color(0xFFF8FAFC),
    muted = Color(0xFFA1A1AA),
    subtle = Color(0xFF52525B),
)

/**
 * Light colour set, used only by DragonVpnTheme and DragonLightScheme.
 */
private val DragonLightPalette = DragonPalette(
    background = Color(0xFFF8F5EF),
    surface = Color(0xFFFFFFFF),
    surfaceSoft = Color(0xFFF0E7D8),
    surfaceCard = Color(0xFFFFFCF7),
    gold = Color(0xFFD97706),
    gold2 = Color(0xFFF59E0B),
    goldDim = Color(0xFF92400E),
    green = Color(0xFF047857),
    ice = Color(0xFF0369A1),
    rose = Color(0xFFBE123C),
    text = Color(0xFF17120B),
    muted = Color(0xFF5F5447),
    subtle = Color(0xFF8A7A67),
)

/**
 * These are getters, not stored values: each access reads the current runtime palette, so the same
 * name returns the dark or light colour depending on the last DragonVpnTheme call.
 */
val DragonBackground: Color get() = DragonRuntimePalette.current.background
val DragonSurface: Color get() = DragonRuntimePalette.current.surface
val DragonSurfaceSoft: Color get() = DragonRuntimePalette.current.surfaceSoft
val DragonSurfaceCard: Color get() = DragonRuntimePalette.current.surfaceCard
val DragonGold: Color get() = DragonRuntimePalette.current.gold
val DragonGold2: Color get() = DragonRuntimePalette.current.gold2
val DragonGoldDim: Color get() = DragonRuntimePalette.current.goldDim
/**
 * A fixed translucent gold that stays the same in both modes, unlike its neighbours.
 */
val DragonGoldGlow: Color = Color(0x4DF59E0B)
val DragonGreen: Color get() = DragonRuntimePalette.current.green
val DragonIce: Color get() = DragonRuntimePalette.current.ice
val DragonRose: Color get() = DragonRuntimePalette.current.rose
/**
 * Aliases that forward to the gold, ice and rose getters, so they follow the mode too.
 */
val DragonAmber: Color get() = DragonGold
val DragonCyan: Color get() = DragonIce
val DragonRed: Color get() = DragonRose
val DragonText: Color get() = DragonRuntimePalette.current.text
val DragonMuted: Color get() = DragonRuntimePalette.current.muted
val DragonSubtle: Color get() = DragonRuntimePalette.current.subtle
/**
 * Two-stop gradient rebuilt on each read: in dark mode it is FBBF24 then D97706, and in light mode
 * F59E0B then 92400E.
 */
val DragonGradGold: List<Color> get() = listOf(DragonGold2, DragonGoldDim)
val DragonGradText: List<Color> get() = listOf(DragonGold2, DragonGold, DragonGoldDim)

// Built from the runtime palette as it is at initialization, i.e. the dark palette.
private val DragonDarkScheme = darkColorScheme(
    primary = DragonGold,
    onPrimary = Color(0xFF1A0A00),
    primaryContainer = DragonGold.copy(alpha = 0.15f),
    onPrimaryContainer = DragonGold2,
    secondary = DragonGreen,
    onSecondary = Color(0xFF07170F),
    secondaryContainer = DragonGreen.copy(alpha = 0.12f),
    onSecondaryContainer = DragonGreen,
    tertiary = DragonIce,
    onTertiary = Color(0xFF001A2E),
    background = DragonBackground,
    onBackground = DragonText,
    surface = DragonSurface,
    onSurface = DragonText,
    surfaceVariant = DragonSurfaceSoft,
    onSurfaceVariant = DragonMuted,
    outline = Color(0x14FFFFFF),
    outlineVariant = Color(0x22F59E0B),
    error = DragonRose,
    onError = Color(0xFF1A0008),
)

/**
 * Built directly from the light palette's fields, so it does not depend on the runtime palette.
 */
private val DragonLightScheme = lightColorScheme(
    primary = DragonLightPalette.gold,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFFFE7B8),
    onPrimaryContainer = Color(0xFF2B1700),
    secondary = DragonLightPalette.green,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFD6F7E6),
    onSecondaryContainer = Color(0xFF002B17),
    tertiary = DragonLightPalette.ice,
    onTertiary = Color.White,
    background = DragonLightPalette.background,
    onBackground = DragonLightPalette.text,
    surface = DragonLightPalette.surface,
    onSurface = DragonLightPalette.text,
    surfaceVariant = DragonLightPalette.surfaceSoft,
    onSurfaceVariant = DragonLightPalette.muted,
    outline = Color(0x332C2013),
    outlineVariant = Color(0x33D97706),
    error = DragonLightPalette.rose,
    onError = Color.White,
)

@Composable
fun DragonVpnTheme(
    themeMode: AppThemeMode = AppThemeMode.System,
    content: @Composable () -> Unit,
) {
    // AppThemeMode.System follows the device setting, while Dark and Light force the mode whatever
    // the device uses.
    val darkTheme = when (themeMode) {
        AppThemeMode.System -> isSystemInDarkTheme()
        AppThemeMode.Dark -> true
        AppThemeMode.Light -> false
    }
    // Assigned before MaterialTheme composes the content, so Dragon getters used inside the
    // content already return the selected mode's colours.
    DragonRuntimePalette.current = if (darkTheme) DragonDarkPalette else DragonLightPalette
    // The scheme and the palette come from the same flag, which keeps MaterialTheme colours and
    // the Dragon getters in the same mode.
    MaterialTheme(
        colorScheme = if (darkTheme) DragonDarkScheme else DragonLightScheme,
        typography = DragonTypography,
        content = content,
    )
}
