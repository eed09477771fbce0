/*
 * Maps each screen onto a top-level destination and decides where back and return navigation lead.
 * Profile, VpnAccess, Tunnel and Support fold into Settings, and PaymentHistory folds into Plans.
 * The return helpers compute targets for Support, LiveOps and Profile. navigateBack reads the
 * stored return-screen states and writes its choice into currentScreen.
 */
package ru.zalsarel.dragonvpn.desktop

import androidx.compose.runtime.MutableState

internal val desktopPrimaryDestinations =
    listOf(
        Screen.Home,
        Screen.Servers,
        Screen.HomeGateway,
        Screen.DragonPet,
        Screen.Plans,
        Screen.Appearance,
        Screen.Settings,
    )

/**
 * Screens without a listed parent map to themselves, for example Home gives Home and
 * PaymentHistory gives Plans.
 */
internal fun Screen.primaryDestination(): Screen =
    when (this) {
        Screen.Profile,
        Screen.VpnAccess,
        Screen.Tunnel,
        Screen.Support,
        -> Screen.Settings

        Screen.PaymentHistory -> Screen.Plans
        else -> this
    }

internal fun supportReturnDestination(source: Screen): Screen =
    source.primaryDestination()

/**
 * Splash, Auth and LiveOps itself fall back to Home, so leaving LiveOps never lands on any of
 * them.
 */
internal fun liveOpsReturnDestination(source: Screen): Screen =
    if (source == Screen.Splash || source == Screen.Auth || source == Screen.LiveOps) {
        Screen.Home
    } else {
        source
    }

/**
 * Opening Profile from Profile keeps the earlier target instead of returning to Profile itself.
 */
internal fun profileReturnDestination(
    source: Screen,
    previous: Screen,
): Screen =
    if (source == Screen.Profile) previous else source

/**
 * Returns false where there is nothing to go back to: Splash, Auth and Home.
 */
internal fun navigateBack(
    currentScreen: MutableState<Screen>,
    profileReturnScreen: MutableState<Screen>,
    tunnelReturnScreen: MutableState<Screen>,
    supportReturnScreen: MutableState<Screen>,
    liveOpsReturnScreen: MutableState<Screen>,
): Boolean {
    // Screens without a stored return target go to their primary destination; a top-level screen
    // such as Servers maps to itself, so it falls back to Home.
    currentScreen.value = when (val current = currentScreen.value) {
        // Returning from inside the when skips the assignment, so currentScreen keeps its value.
        Screen.Splash, Screen.Auth, Screen.Home -> return false
        Screen.Profile -> profileReturnScreen.value
        Screen.Tunnel -> tunnelReturnScreen.value
        Screen.Support -> supportReturnScreen.value
        Screen.LiveOps -> liveOpsReturnScreen.value
        else -> current.primaryDestination().takeIf { it != current } ?: Screen.Home
    }
    return true
}
