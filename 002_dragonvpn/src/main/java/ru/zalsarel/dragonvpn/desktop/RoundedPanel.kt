/*
 * Non-opaque Swing panel that paints its own rounded TrayPalette background and border before its
 * children draw.
 */
package ru.zalsarel.dragonvpn.desktop

import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.JPanel

internal class RoundedPanel : JPanel() {
    init {
        isOpaque = false
    }

    override fun paintComponent(graphics: Graphics) {
        // Drawing on a copy keeps the antialiasing and colour changes out of the shared Graphics.
        val g2 = graphics.create() as Graphics2D
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g2.color = TrayPalette.background
        g2.fillRoundRect(0, 0, width, height, 18, 18)
        g2.color = TrayPalette.border
        // Subtracting one from width and height keeps the outline inside the component bounds.
        g2.drawRoundRect(0, 0, width - 1, height - 1, 18, 18)
        g2.dispose()
        // Because the panel is non-opaque, super skips the rectangular fill and the rounded shape
        // stays visible.
        super.paintComponent(graphics)
    }
}
