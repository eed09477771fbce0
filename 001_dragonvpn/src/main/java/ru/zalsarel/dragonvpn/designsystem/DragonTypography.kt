/*
 * Declares the app's typefaces and the Material 3 Typography built on them. Plus Jakarta Sans and
 * the monospace family load each weight from its own font resource path. Every style in
 * DragonTypography uses DragonUiFont instead, which is looked up by the font name Segoe UI. Font
 * sizes come partly from DragonMobileTokens.Typography and partly from fixed sp values, while line
 * heights are always fixed sp. DragonTypography reads DragonUiFont, so that declaration must stay
 * above it, because top-level vals in one file are initialized in source order.
 */
package ru.zalsarel.dragonvpn.designsystem

import androidx.compose.material3.Typography
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font
import androidx.compose.ui.unit.sp

/**
 * Maps five weights, Normal (400) through ExtraBold (800), each to a separate file; no style in
 * DragonTypography uses this family.
 */
val PlusJakartaSans = FontFamily(
    Font("fonts/plus_jakarta_sans_400.ttf", FontWeight.Normal),
    Font("fonts/plus_jakarta_sans_500.ttf", FontWeight.Medium),
    Font("fonts/plus_jakarta_sans_600.ttf", FontWeight.SemiBold),
    Font("fonts/plus_jakarta_sans_700.ttf", FontWeight.Bold),
    Font("fonts/plus_jakarta_sans_800.ttf", FontWeight.ExtraBold)
)

/**
 * Refers to an installed typeface by name rather than a bundled file; the opt-in covers that
 * name-based constructor.
 */
@OptIn(ExperimentalTextApi::class)
val DragonUiFont = FontFamily("Segoe UI")

/**
 * Only Normal and Bold have their own files here, so text asking for other weights gets whichever
 * of these two the font matcher picks.
 */
val DragonMonoTypography = FontFamily(
    Font("fonts/jetbrains_mono_regular.ttf", FontWeight.Normal),
    Font("fonts/jetbrains_mono_bold.ttf", FontWeight.Bold)
)

/**
 * Points to the same FontFamily instance, so both names can be used and editing
 * DragonMonoTypography changes JetBrainsMono too.
 */
val JetBrainsMono = DragonMonoTypography

/**
 * Sets fourteen slots; displaySmall is not passed and keeps the Material default. Line heights do
 * not follow the tokens: if TitleLarge grew, headlineSmall and titleLarge would keep 26sp. Those
 * two styles are identical, and labelLarge matches bodyMedium's size and line height but is
 * SemiBold. letterSpacing is 0sp in every slot.
 */
val DragonTypography = Typography(
    displayLarge = TextStyle(
        fontFamily = DragonUiFont,
        fontWeight = FontWeight.Bold,
        fontSize = 40.sp,
        lineHeight = 48.sp,
        letterSpacing = 0.sp
    ),
    displayMedium = TextStyle(
        fontFamily = DragonUiFont,
        fontWeight = FontWeight.Bold,
        fontSize = 32.sp,
        lineHeight = 40.sp,
        letterSpacing = 0.sp
    ),
    headlineLarge = TextStyle(
        fontFamily = DragonUiFont,
        fontWeight = FontWeight.Bold,
        fontSize = 28.sp,
        lineHeight = 36.sp,
        letterSpacing = 0.sp
    ),
    headlineMedium = TextStyle(
        fontFamily = DragonUiFont,
        fontWeight = FontWeight.SemiBold,
        fontSize = DragonMobileTokens.Typography.HeadlineMedium,
        lineHeight = 30.sp,
        letterSpacing = 0.sp
    ),
    headlineSmall = TextStyle(
        fontFamily = DragonUiFont,
        fontWeight = FontWeight.SemiBold,
        fontSize = DragonMobileTokens.Typography.TitleLarge,
        lineHeight = 26.sp,
        letterSpacing = 0.sp
    ),
    titleLarge = TextStyle(
        fontFamily = DragonUiFont,
        fontWeight = FontWeight.SemiBold,
        fontSize = DragonMobileTokens.Typography.TitleLarge,
        lineHeight = 26.sp,
        letterSpacing = 0.sp
    ),
    titleMedium = TextStyle(
        fontFamily = DragonUiFont,
        fontWeight = FontWeight.SemiBold,
        fontSize = DragonMobileTokens.Typography.TitleMedium,
        lineHeight = 22.sp,
        letterSpacing = 0.sp
    ),
    titleSmall = TextStyle(
        fontFamily = DragonUiFont,
        fontWeight = FontWeight.Medium,
        fontSize = 13.sp,
        lineHeight = 20.sp,
        letterSpacing = 0.sp
    ),
    bodyLarge = TextStyle(
        fontFamily = DragonUiFont,
        fontWeight = FontWeight.Normal,
        fontSize = DragonMobileTokens.Typography.Body,
        lineHeight = 22.sp,
        letterSpacing = 0.sp
    ),
    bodyMedium = TextStyle(
        fontFamily = DragonUiFont,
        fontWeight = FontWeight.Normal,
        fontSize = DragonMobileTokens.Typography.BodySmall,
        lineHeight = 20.sp,
        letterSpacing = 0.sp
    ),
    bodySmall = TextStyle(
        fontFamily = DragonUiFont,
        fontWeight = FontWeight.Normal,
        fontSize = DragonMobileTokens.Typography.Label,
        lineHeight = 16.sp,
        letterSpacing = 0.sp
    ),
    labelLarge = TextStyle(
        fontFamily = DragonUiFont,
        fontWeight = FontWeight.SemiBold,
        fontSize = DragonMobileTokens.Typography.BodySmall,
        lineHeight = 20.sp,
        letterSpacing = 0.sp
    ),
    labelMedium = TextStyle(
        fontFamily = DragonUiFont,
        fontWeight = FontWeight.Medium,
        fontSize = DragonMobileTokens.Typography.Label,
        lineHeight = 16.sp,
        letterSpacing = 0.sp
    ),
    labelSmall = TextStyle(
        fontFamily = DragonUiFont,
        fontWeight = FontWeight.Medium,
        fontSize = 12.sp,
        lineHeight = 16.sp,
        letterSpacing = 0.sp
    ),
)
