/*
 * Builds the app's color theme. A dark or light base palette is chosen from the theme mode and
 * optionally overlaid with a customized appearance. The result is written to
 * DragonRuntimePalette.current, and a Material 3 color scheme is derived from it. The top-level
 * dragon* color properties read that shared palette on every access, so their values follow the
 * most recent DragonVpnTheme composition. The file also declares shapes, layout constants taken
 * from the design tokens, and composition locals with defaults for mandala settings, window
 * visibility and motion.
 */
package ru.zalsarel.dragonvpn.designsystem

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.dp
import ru.zalsarel.dragonvpn.core.storage.AppThemeMode

/**
 * The arguments are positional, so their order must match DragonPalette's constructor. The last
 * two white entries use 68% and 56% alpha, the same alphas a customized appearance gives to muted
 * and subtle text.
 */
internal val darkPalette = DragonPalette(
    DragonMobileTokens.Colors.BackgroundBottom,
    DragonMobileTokens.Colors.Surface,
    DragonMobileTokens.Colors.BottomNavigation,
    DragonMobileTokens.Colors.Surface,
    DragonMobileTokens.Colors.AccentPrimary,
    DragonMobileTokens.Colors.AccentMuted,
    DragonMobileTokens.Colors.Vip,
    DragonMobileTokens.Colors.Connected,
    DragonMobileTokens.Colors.AccentBright,
    DragonMobileTokens.Colors.DragonRose,
    Color.White,
    Color.White.copy(alpha = 0.68f),
    Color.White.copy(alpha = 0.56f),
)

/**
 * This palette is used only when the theme resolves to light. It uses AccentMuted for both accent
 * slots.
 */
private val lightPalette = DragonPalette(
    DragonMobileTokens.Colors.LightBackground,
    Color.White,
    DragonMobileTokens.Colors.LightSurfaceSoft,
    DragonMobileTokens.Colors.LightSurfaceSoft,
    DragonMobileTokens.Colors.AccentMuted,
    DragonMobileTokens.Colors.AccentMuted,
    Color(0xFF9A6700),
    Color(0xFF047857),
    Color(0xFF0284C7),
    Color(0xFFB42318),
    DragonMobileTokens.Colors.LightText,
    Color(0xFF596273),
    Color(0xFF667085),
)

/**
 * Each getter reads DragonRuntimePalette.current at call time rather than caching it, so it
 * reflects whichever palette DragonVpnTheme assigned last.
 */
val dragonBackground: Color
    get() = DragonRuntimePalette.current.background
val dragonSurface: Color
    get() = DragonRuntimePalette.current.surface
val dragonSurfaceSoft: Color
    get() = DragonRuntimePalette.current.surfaceSoft
val dragonSurfaceCard: Color
    get() = DragonRuntimePalette.current.surfaceCard
val dragonAction: Color
    get() = DragonRuntimePalette.current.action
val dragonGold: Color
    get() = DragonRuntimePalette.current.gold
val dragonGold2: Color
    get() = dragonGold
val dragonGoldDim: Color
    get() = DragonRuntimePalette.current.actionDim
val dragonGoldGlow: Color
    get() = dragonGold.copy(alpha = 0.35f)
val dragonGreen: Color
    get() = DragonRuntimePalette.current.green
val dragonIce: Color
    get() = DragonRuntimePalette.current.ice
val dragonRose: Color
    get() = DragonRuntimePalette.current.rose
/**
 * The background's luminance decides the shade. A dark background, for example black with
 * luminance 0, gets the Warning token, and a background at 0.5 or above gets the fixed darker
 * amber.
 */
val dragonAmber: Color
    get() = if (dragonBackground.luminance() < 0.5f) DragonMobileTokens.Colors.Warning else Color(0xFF9A6700)
val dragonCyan: Color
    get() = dragonAction
val dragonRed: Color
    get() = dragonRose
val dragonText: Color
    get() = DragonRuntimePalette.current.text
val dragonMuted: Color
    get() = DragonRuntimePalette.current.muted
val dragonSubtle: Color
    get() = DragonRuntimePalette.current.subtle

/**
 * The two stops run from the action color to the same color moved 16% toward black.
 */
val dragonGradGold: List<Color>
    get() = listOf(dragonAction, lerp(dragonAction, Color.Black, 0.16f))
val dragonGradText: List<Color>
    get() = dragonGradGold

val dragonCardCornerRadius = DragonDesktopTokens.CardRadius
val dragonControlCornerRadius = DragonDesktopTokens.ControlRadius
val dragonContentInset = DragonDesktopTokens.CardInset
val dragonControlGap = DragonDesktopTokens.Gap
val dragonButtonHeight = DragonDesktopTokens.ControlHeight

/**
 * The border uses lower alpha on dark backgrounds (0.10) than on light ones (0.15).
 */
val dragonBorder: Color
    get() = dragonText.copy(alpha = if (dragonBackground.luminance() < 0.5f) 0.10f else 0.15f)

/**
 * Because these are static locals, providing a new value recomposes the whole subtree below the
 * provider. Without a provider, the defaults here apply.
 */
val LocalMandalaSettings = staticCompositionLocalOf { MandalaSettings() }
val LocalDragonWindowVisible = staticCompositionLocalOf { true }

private val DragonShapes = Shapes(
    extraSmall = RoundedCornerShape(4.dp),
    small = RoundedCornerShape(8.dp),
    medium = RoundedCornerShape(12.dp),
    large = RoundedCornerShape(16.dp),
    extraLarge = RoundedCornerShape(20.dp),
)

val dragonStandardControlSize = DragonDesktopTokens.IconTarget
val dragonMetricCellMinWidth = DragonMobileTokens.Geometry.MetricCellMinWidth
val dragonStandardCardInset = DragonDesktopTokens.CardInset
val dragonCardGap = DragonMobileTokens.Geometry.CardGap
val dragonReady: Color get() = dragonAction
val dragonConnecting: Color get() = dragonAction
val dragonProtected: Color get() = dragonGreen
val dragonError: Color get() = dragonRose

val LocalDragonMotionEnabled = staticCompositionLocalOf { true }

@Composable
fun DragonVpnTheme(
    themeMode: AppThemeMode = AppThemeMode.System,
    appearance: DragonAppearance = DragonAppearance(),
    content: @Composable () -> Unit,
) {
    // System mode follows the device's dark setting, while Dark and Light force the choice.
    val dark = when (themeMode) { AppThemeMode.System -> isSystemInDarkTheme(); AppThemeMode.Dark -> true; AppThemeMode.Light -> false }
    // In a customized appearance, surfaceSoft is the surface moved 4.5% toward white when the
    // surface is dark, or toward black otherwise.
    val base = if (dark) darkPalette else lightPalette
    // A customized appearance overrides the base palette's surfaces, accent and text colors
    val palette = if (appearance.isCustomized) base.copy(background = appearance.background, surface = appearance.surface, surfaceSoft = lerp(appearance.surface, if (appearance.surface.luminance() < 0.5f) Color.White else Color.Black, 0.045f), surfaceCard = appearance.surface, action = appearance.accent, text = appearance.text, muted = appearance.text.copy(alpha = 0.68f), subtle = appearance.text.copy(alpha = 0.56f)) else base
    // The palette is assigned before MaterialTheme runs, so dragon* getters called inside content
    // see it. Raised and highest shift the surface 4.5% and 8.5% toward white in dark mode, or
    // toward black in light mode. onPrimary and onTertiary switch to black text once the accent's
    // luminance exceeds 0.179, so a bright accent at 0.5 gets black and a deep one at 0.1 gets
    // white. The container colors are tinted accent, green or rose composited over the surface.
    DragonRuntimePalette.current = palette; val raised = lerp(palette.surface, if (dark) Color.White else Color.Black, 0.045f); val highest = lerp(palette.surface, if (dark) Color.White else Color.Black, 0.085f); val scheme0 = if (dark) darkColorScheme() else lightColorScheme(); val scheme = scheme0.copy(primary = palette.action, onPrimary = if (palette.action.luminance() > 0.179f) Color.Black else Color.White, primaryContainer = palette.action.copy(alpha = 0.16f).compositeOver(palette.surface), onPrimaryContainer = if (dark) palette.action else palette.text, secondary = palette.green, onSecondary = if (dark) Color(0xFF042F2E) else Color.White, secondaryContainer = palette.green.copy(alpha = 0.12f).compositeOver(palette.surface), onSecondaryContainer = palette.green, tertiary = palette.action, onTertiary = if (palette.action.luminance() > 0.179f) Color.Black else Color.White, background = palette.background, onBackground = palette.text, surface = palette.surface, onSurface = palette.text, surfaceVariant = palette.surfaceSoft, onSurfaceVariant = palette.muted, surfaceContainer = palette.background, surfaceDim = palette.background, surfaceContainerLowest = palette.surface, surfaceContainerHigh = palette.surfaceCard, outline = palette.text.copy(alpha = if (dark) 0.24f else 0.26f), outlineVariant = palette.text.copy(alpha = if (dark) 0.10f else 0.15f), error = palette.rose, onError = if (dark) Color(0xFF450A0A) else Color.White, errorContainer = palette.rose.copy(alpha = 0.14f).compositeOver(palette.surface), onErrorContainer = palette.rose, surfaceBright = highest, surfaceContainerHighest = raised, surfaceContainerLow = highest)
    MaterialTheme(colorScheme = scheme, shapes = DragonShapes, typography = DragonTypography) {
        // The default content color is set to the palette's text color, so text and icons inherit
        // it without naming a color.
        CompositionLocalProvider(LocalContentColor provides palette.text, content = content)
    }
}
