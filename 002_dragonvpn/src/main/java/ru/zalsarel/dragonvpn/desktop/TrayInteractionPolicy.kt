package ru.zalsarel.dragonvpn.desktop

import java.awt.event.MouseEvent

/** Defines how desktop tray clicks map to menu actions. */
object TrayInteractionPolicy {
    /**
     * Returns whether a tray event should toggle the custom tray menu.
     *
     * Popup triggers and right clicks are ignored; only a left-button release toggles the menu.
     */
    fun shouldToggleCustomMenu(button: Int, isPopupTrigger: Boolean, eventId: Int): Boolean {
        // Popup triggers and right clicks are rejected first. Presses and clicks are ignored, so
        // one left click toggles only once.
        if (isPopupTrigger || button == MouseEvent.BUTTON3) return false
        return button == MouseEvent.BUTTON1 && eventId == MouseEvent.MOUSE_RELEASED
    }
}
