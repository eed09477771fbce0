/*
 * Handles keyboard back navigation as a (KeyEvent) -> Boolean callback, where true means the event
 * was consumed. Escape, or Alt with Left arrow, calls navigateBack with the current screen and the
 * four return-screen states; any other key is left for other handlers.
 */
package ru.zalsarel.dragonvpn.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class NavigateBackKeyHandler(
    private val currentScreen: MutableState<Screen>,
    private val profileReturnScreen: MutableState<Screen>,
    private val tunnelReturnScreen: MutableState<Screen>,
    private val supportReturnScreen: MutableState<Screen>,
    private val liveOpsReturnScreen: MutableState<Screen>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        return when {
            // Key-up events are never consumed, so each press acts on its key-down event only.
            event.type != KeyEventType.KeyDown -> false
            // The Boolean from navigateBack becomes the handler's result, so it alone decides
            // whether the key press is consumed.
            event.key == Key.Escape || (event.isAltPressed && event.key == Key.DirectionLeft) ->
                navigateBack(
                    currentScreen,
                    profileReturnScreen,
                    tunnelReturnScreen,
                    supportReturnScreen,
                    liveOpsReturnScreen,
                )
            else -> false
        }
    }
}
