/*
 * Checks navigateBack and the return-destination helpers. Five MutableState fields hold the
 * current screen and the return screens for Profile, Tunnel, Support and LiveOps. Each return
 * screen is seeded with a value the tests can recognise. backFrom sets the current screen, calls
 * navigateBack, and reports where it landed, or null when navigateBack returns false. The last
 * test walks the Settings icon's path and keeps every tracked point inside the icon's bounds.
 */
package ru.zalsarel.dragonvpn.desktop

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.vector.PathNode
import androidx.compose.ui.graphics.vector.VectorPath
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class NavigationTest {
    private val current = mutableStateOf<Screen>(Screen.Home)
    private val profileReturn = mutableStateOf<Screen>(Screen.Servers)
    private val tunnelReturn = mutableStateOf<Screen>(Screen.Home)
    private val supportReturn = mutableStateOf<Screen>(Screen.Settings)
    private val liveOpsReturn = mutableStateOf<Screen>(Screen.Plans)

    /**
     * When navigateBack returns false, current.value is expected to stay on the screen just set,
     * which nothingBeforeHomeAuthOrSplash checks.
     */
    private fun backFrom(screen: Screen): Screen? {
        current.value = screen
        return if (navigateBack(current, profileReturn, tunnelReturn, supportReturn, liveOpsReturn)) current.value else null
    }

    @Test
    fun backGoesWhereEachSectionWasOpenedFromOrToItsTab() {
        // Each expected screen is either one of the seeded return values or a fixed screen, so
        // these lines pin the current mapping.
        assertEquals(Screen.Servers, backFrom(Screen.Profile))
        assertEquals(Screen.Home, backFrom(Screen.Tunnel))
        assertEquals(Screen.Settings, backFrom(Screen.Support))
        assertEquals(Screen.Plans, backFrom(Screen.LiveOps))
        assertEquals(Screen.Plans, backFrom(Screen.PaymentHistory))
        assertEquals(Screen.Settings, backFrom(Screen.VpnAccess))
        assertEquals(Screen.Home, backFrom(Screen.Club))
        assertEquals(Screen.Home, backFrom(Screen.Servers))
    }

    @Test
    fun nothingBeforeHomeAuthOrSplash() {
        for (screen in listOf(Screen.Home, Screen.Auth, Screen.Splash)) {
            // This amounts to asserting that navigateBack returned false.
            assertFalse(backFrom(screen) != null)
            assertEquals(screen, current.value)
        }
    }

    @Test
    fun returnScreensSkipScreensThatCannotBeReturnedTo() {
        // profileReturnDestination is expected to fall back to its second argument when the first
        // is Profile itself, and otherwise to keep the first. So (Profile, Servers) gives Servers
        // and (Plans, Servers) gives Plans.
        assertEquals(Screen.Servers, profileReturnDestination(Screen.Profile, Screen.Servers))
        assertEquals(Screen.Plans, profileReturnDestination(Screen.Plans, Screen.Servers))
        assertEquals(Screen.Home, liveOpsReturnDestination(Screen.Auth))
        assertEquals(Screen.Home, liveOpsReturnDestination(Screen.LiveOps))
        assertEquals(Screen.Settings, supportReturnDestination(Screen.Tunnel))
        // Every desktop primary destination must map to itself.
        assertTrue(desktopPrimaryDestinations.all { it.primaryDestination() == it })
    }

    @Test
    fun settingsTabGearStaysInsideItsViewport() {
        // x and y follow the pen through absolute and relative commands. Other node kinds, such as
        // curves and close, leave the tracked position unchanged, so only points reached by the
        // listed commands are checked.
        var x = 0f
        var y = 0f
        // The cast assumes the icon's first root child is a VectorPath, and otherwise throws
        // ClassCastException.
        for (node in (Screen.Settings.icon.root[0] as VectorPath).pathData) {
            when (node) {
                is PathNode.MoveTo -> { x = node.x; y = node.y }
                is PathNode.LineTo -> { x = node.x; y = node.y }
                is PathNode.ArcTo -> { x = node.arcStartX; y = node.arcStartY }
                is PathNode.HorizontalTo -> x = node.x
                is PathNode.VerticalTo -> y = node.y
                is PathNode.RelativeVerticalTo -> y += node.dy
                is PathNode.RelativeLineTo -> { x += node.dx; y += node.dy }
                is PathNode.RelativeArcTo -> { x += node.arcStartDx; y += node.arcStartDy }
                else -> Unit
            }
            // Each point must lie between 1 and 23 on both axes; the message prints the offending
            // point.
            assertTrue(x in 1f..23f && y in 1f..23f, "($x, $y)")
        }
    }
}
