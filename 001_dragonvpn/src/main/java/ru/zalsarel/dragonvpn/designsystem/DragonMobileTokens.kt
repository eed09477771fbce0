/*
 * Design constants for the Compose UI, grouped into three nested singletons: colors, layout sizes
 * in dp, and text sizes in sp. Callers read these values directly and they hold no state, so
 * changing one affects every place that references it.
 */
package ru.zalsarel.dragonvpn.designsystem

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object DragonMobileTokens {
    /**
     * Colors are 32-bit ARGB literals with alpha in the top byte: 0xFF is opaque, and
     * TextSecondary at 0x99FFFFFF is white at 153/255, about 60% opacity.
     */
    object Colors {
        val BackgroundTop = Color(0xFF09152B)
        val BackgroundMiddle = Color(0xFF081224)
        val BackgroundBottom = Color(0xFF040813)
        val Surface = Color(0xFF0E1D3A)
        /**
         * Same RGB as Surface but with alpha 0xCC (204/255, about 80%), so content underneath
         * shows through slightly.
         */
        val SurfaceGlass = Color(0xCC0E1D3A)
        val GlassBorder = Color(0x1AFFFFFF)
        val GlassBorderHover = Color(0x6600E5FF)
        val AccentPrimary = Color(0xFF00E5FF)
        val AccentBright = Color(0xFF38BDF8)
        val AccentMuted = Color(0xFF0891B2)
        /**
         * Each glow reuses its base color's RGB at a lower alpha: AccentGlow is AccentPrimary at
         * 0x73, ConnectedGlow is Connected at 0x99, and VipGlow is Vip at 0x59.
         */
        val AccentGlow = Color(0x7300E5FF)
        val Connected = Color(0xFF10B981)
        val ConnectedBright = Color(0xFF6EE7B7)
        val ConnectedGlow = Color(0x9910B981)
        val Vip = Color(0xFFFBBF24)
        val VipGlow = Color(0x59FBBF24)
        val Purple = Color(0xFF9D4EDD)
        val Blue = Color(0xFF3B6DFF)
        val Error = Color(0xFFEF4444)
        val Warning = Color(0xFFF59E0B)
        val TextPrimary = Color(0xFFFFFFFF)
        val TextSecondary = Color(0x99FFFFFF)
        val TextTertiary = Color(0x66FFFFFF)
        val TextDisabled = Color(0x4DFFFFFF)
        val StatusIdle = Color(0xFF64748B)
        val SwitchBackground = Color(0xE60C1A35)
        val SwitchBackgroundInactive = Color(0x66162E47)
        val BottomNavigation = Color(0xF20D1C38)
        /**
         * The cyan, connected and VIP icon backgrounds are AccentPrimary, Connected and Vip at
         * alpha 0x33, about 20%.
         */
        val IconBackgroundCyan = Color(0x3300E5FF)
        val IconBackgroundConnected = Color(0x3310B981)
        val IconBackgroundVip = Color(0x33FBBF24)
        val IconBackgroundIdle = Color(0x661A335C)
        val AmbientGlow = Color(0x66001A2B)
        val DragonRose = Color(0xFFF43F5E)
        val DragonNetwork = Color(0xFF3B82F6)

        val Outline = Color(0xFF1A3A4F)

        /**
         * The light-scheme colors are all fully opaque.
         */
        val LightBackground = Color(0xFFF7F8FC)
        val LightSurface = Color(0xFFFFFFFF)
        val LightSurfaceSoft = Color(0xFFF0F2F8)
        val LightText = Color(0xFF111827)
        val LightMuted = Color(0xFF6B7280)
    }

    // Layout tokens
    object Geometry {
        /**
         * Dp values scale with screen density. ButtonHeight equals AndroidMinTouchTarget at 48.dp,
         * so buttons reach the minimum touch size without extra padding.
         */
        val ContentInset = 20.dp
        val CardPadding = 20.dp
        val CompactCardPadding = 12.dp
        val CardRadius = 24.dp
        val ControlRadius = 16.dp
        val CardGap = 16.dp
        val ButtonHeight = 48.dp
        val AndroidMinTouchTarget = 48.dp
        val ControlGap = 8.dp
        val SectionGap = 32.dp
        val MetricCellMinWidth = 92.dp
    }

    /**
     * Sizes are in sp, so they also follow the user's font-scale setting. They run from Display at
     * 52.sp down to LabelSmall at 10.sp.
     */
    object Typography {
        val Display: TextUnit = 52.sp
        val DisplayMedium: TextUnit = 40.sp
        val Headline: TextUnit = 30.sp
        val HeadlineMedium: TextUnit = 24.sp
        val Title: TextUnit = 20.sp
        val TitleLarge: TextUnit = 18.sp
        val TitleMedium: TextUnit = 15.sp
        val TitleSmall: TextUnit = 13.sp
        val Body: TextUnit = 16.sp
        val BodySmall: TextUnit = 14.sp
        val Label: TextUnit = 12.sp
        val LabelSmall: TextUnit = 10.sp
    }
}
