/*
 * Runs a system tray icon with two menus for one VPN status: a native AWT PopupMenu attached to
 * the icon, and an undecorated Swing dialog that a tray click toggles. Status changes go through
 * TrayPresentation to the icon image, the tooltip, the dialog's header and the enabled state of
 * both menus' connect and disconnect entries. Tray clicks pass through TrayInteractionPolicy and a
 * 180 ms debounce before showMenu or hideMenu run on the Swing event thread. Every menu entry
 * first hides the dialog, then calls one of the constructor callbacks. init must run before
 * anything shows, and dispose undoes it.
 */
package ru.zalsarel.dragonvpn.desktop

import java.awt.AWTEvent
import java.awt.Color
import java.awt.Component
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Font
import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.awt.Image
import java.awt.Insets
import java.awt.MenuItem
import java.awt.MouseInfo
import java.awt.Point
import java.awt.PopupMenu
import java.awt.Rectangle
import java.awt.SystemTray
import java.awt.Toolkit
import java.awt.TrayIcon
import java.awt.event.AWTEventListener
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.awt.geom.RoundRectangle2D

import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.ImageIcon
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JSeparator
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.border.EmptyBorder

import ru.zalsarel.dragonvpn.core.vpn.VpnStatus

/**
 * Each of the four callbacks is called from both the native menu item and the matching dialog
 * button, after the dialog has been hidden.
 */
class TrayManager(
    private val onShow: () -> Unit,
    private val onConnect: () -> Unit,
    private val onDisconnect: () -> Unit,
    private val onExit: () -> Unit,
) {
    /**
     * Stays null until init adds an icon; init uses it to refuse a second run, and dispose sets it
     * back to null.
     */
    private var trayIcon: TrayIcon? = null
    /**
     * Set by init and cleared by dispose; showMenu builds a new dialog if it finds null.
     */
    private var popupDialog: JDialog? = null
    /**
     * These widget fields are filled while the menus are built and nulled by dispose, so
     * updatePresentation's safe calls simply skip the missing ones.
     */
    private var headerIconLabel: JLabel? = null
    private var statusLabel: JLabel? = null
    private var connectButton: JButton? = null
    private var disconnectButton: JButton? = null
    private var nativePopupMenu: PopupMenu? = null
    private var nativeConnectItem: MenuItem? = null
    private var nativeDisconnectItem: MenuItem? = null

    /**
     * Assigned at once by updateStatus, so showMenu refreshes from the newest status even before
     * the queued update has run.
     */
    private var currentStatus: VpnStatus = VpnStatus.Disconnected
    /**
     * Never evicted; it holds one rendered image for each resource name and pixel size pair.
     */
    private val imageCache = mutableMapOf<String, Image>()
    /**
     * Makes installing and removing the global listener idempotent.
     */
    private var outsideClickListenerInstalled = false
    @Volatile
    private var lastMenuToggleAtMs = 0L

    // Hides the popup when a mouse press lands outside of it.
    private val outsideClickListener = AWTEventListener { event ->
        val mouseEvent = event as? MouseEvent ?: return@AWTEventListener
        // Only presses count, so a single click cannot hide the popup twice through its release.
        if (mouseEvent.id != MouseEvent.MOUSE_PRESSED) return@AWTEventListener
        val dialog = popupDialog ?: return@AWTEventListener
        if (!dialog.isVisible) return@AWTEventListener
        // Events whose source is not an AWT Component are ignored; presses on the dialog or any of
        // its children keep it open.
        val source = mouseEvent.source as? java.awt.Component ?: return@AWTEventListener
        if (!SwingUtilities.isDescendingFrom(source, dialog)) {
            hideMenu()
        }
    }

    /**
     * Returns without effect when the tray is unsupported or the icon already exists.
     */
    fun init() {
        if (!SystemTray.isSupported()) return
        if (trayIcon != null) return

        val initialPresentation = TrayPresentation.forStatus(currentStatus)
        // The native menu must exist first because the TrayIcon constructor takes it.
        nativePopupMenu = createNativePopupMenu()
        val icon = TrayIcon(
            loadTrayImage(initialPresentation.iconResource, 32),
            "Dracon VPN",
            nativePopupMenu,
        ).apply {
            // Scales the 32 px image to whatever size the tray slot has.
            isImageAutoSize = true
            // The icon's action event also asks for a toggle; the debounce folds it together with
            // the press and release of the same gesture.
            addActionListener { requestMenuToggle() }
            // Both press and release are forwarded, and TrayInteractionPolicy decides which one,
            // by button, popup-trigger flag and event id, opens the dialog.
            addMouseListener(object : MouseAdapter() {
                override fun mousePressed(event: MouseEvent) {
                    maybeToggleMenu(event)
                }

                override fun mouseReleased(event: MouseEvent) {
                    maybeToggleMenu(event)
                }
            })
        }
        trayIcon = icon
        // Built before updatePresentation so the header label, status label and buttons receive
        // the first state.
        popupDialog = createPopupDialog()
        installOutsideClickListener()
        updatePresentation(initialPresentation)

        // Added last, so the icon appears already showing the state for currentStatus.
        SystemTray.getSystemTray().add(icon)
    }

    /**
     * May be called from any thread; only the widget update is queued onto the event thread.
     */
    fun updateStatus(status: VpnStatus) {
        currentStatus = status
        SwingUtilities.invokeLater {
            updatePresentation(TrayPresentation.forStatus(status))
        }
    }

    /**
     * Does nothing before init or after dispose, because trayIcon is then null.
     */
    fun showNotification(title: String, message: String) {
        trayIcon?.displayMessage(title, message, TrayIcon.MessageType.INFO)
    }

    /**
     * The Swing teardown is queued onto the event thread, while the listener and the tray icon are
     * removed at once on the caller's thread; a failure to remove the icon is swallowed by
     * runCatching.
     */
    fun dispose() {
        SwingUtilities.invokeLater {
            popupDialog?.isVisible = false
            popupDialog?.dispose()
            popupDialog = null
            headerIconLabel = null
            statusLabel = null
            connectButton = null
            disconnectButton = null
            nativeConnectItem = null
            nativeDisconnectItem = null
            nativePopupMenu = null
        }
        uninstallOutsideClickListener()
        trayIcon?.let { runCatching { SystemTray.getSystemTray().remove(it) } }
        trayIcon = null
    }

    private fun maybeToggleMenu(event: MouseEvent) {
        if (!TrayInteractionPolicy.shouldToggleCustomMenu(event.button, event.isPopupTrigger, event.id)) {
            return
        }
        requestMenuToggle()
    }

    private fun requestMenuToggle() {
        // For example, a press at 1000 ms toggles; a release at 1050 ms gives 50 < 180 and is
        // dropped; a click at 1200 ms gives 200 and toggles again.
        val now = System.currentTimeMillis()
        // Ignore toggle requests arriving in quick succession.
        if (now - lastMenuToggleAtMs < 180L) return
        lastMenuToggleAtMs = now
        // Visibility is read when the queued block runs, not when the request arrives.
        SwingUtilities.invokeLater {
            if (popupDialog?.isVisible == true) {
                hideMenu()
            } else {
                showMenu()
            }
        }
    }

    private fun showMenu() {
        val dialog = popupDialog ?: createPopupDialog().also { popupDialog = it }
        // Refreshed before pack so the current status text is counted in the packed size.
        updatePresentation(TrayPresentation.forStatus(currentStatus))
        dialog.pack()
        val pointer = MouseInfo.getPointerInfo()?.location ?: Point(0, 0)
        val screen = screenBoundsFor(pointer.x, pointer.y)
        // Example: pointer (1900, 1070), dialog 256×300, screen 0,0,1920,1080. x = 1900−256+20 =
        // 1664, clamped to [8, 1656] gives 1656. y = 1070−300−10 = 760, inside [8, 772]. coerceIn
        // needs the lower bound at or below the upper one, which holds while the dialog is at
        // least 16 px narrower and shorter than the screen.
        val targetX = (pointer.x - dialog.width + 20).coerceIn(screen.x + 8, screen.x + screen.width - dialog.width - 8)
        val targetY = (pointer.y - dialog.height - 10).coerceIn(screen.y + 8, screen.y + screen.height - dialog.height - 8)
        dialog.setLocation(targetX, targetY)
        // Uses the packed size, so it must come after pack; the window is clipped to a rectangle
        // with rounded 18 px corner arcs.
        dialog.shape = RoundRectangle2D.Double(0.0, 0.0, dialog.width.toDouble(), dialog.height.toDouble(), 18.0, 18.0)
        dialog.isVisible = true
        // Bringing the dialog forward and taking focus lets the later focus loss hide it.
        dialog.toFront()
        dialog.requestFocus()
    }

    private fun hideMenu() {
        popupDialog?.isVisible = false
    }

    /**
     * Keeps the tray icon, the dialog header and both menus in step; the icon comes from the cache
     * at 32 px for the tray and 22 px for the header.
     */
    private fun updatePresentation(presentation: TrayVisualState) {
        trayIcon?.image = loadTrayImage(presentation.iconResource, 32)
        trayIcon?.toolTip = presentation.tooltip
        headerIconLabel?.icon = ImageIcon(loadTrayImage(presentation.iconResource, 22))
        statusLabel?.text = presentation.description
        statusLabel?.foreground = presentation.iconTint
        connectButton?.isEnabled = presentation.connectEnabled
        disconnectButton?.isEnabled = presentation.disconnectEnabled
        nativeConnectItem?.isEnabled = presentation.connectEnabled
        nativeDisconnectItem?.isEnabled = presentation.disconnectEnabled
    }

    /**
     * The connect and disconnect items are kept in fields so status updates can enable or disable
     * them; the show and exit items stay enabled.
     */
    private fun createNativePopupMenu(): PopupMenu {
        return PopupMenu().apply {
            nativeConnectItem = MenuItem("Подключить").apply {
                addActionListener {
                    hideMenu()
                    onConnect()
                }
            }
            nativeDisconnectItem = MenuItem("Отключить").apply {
                addActionListener {
                    hideMenu()
                    onDisconnect()
                }
            }
            val showItem = MenuItem("Открыть").apply {
                addActionListener {
                    hideMenu()
                    onShow()
                }
            }
            val exitItem = MenuItem("Выход").apply {
                addActionListener {
                    hideMenu()
                    onExit()
                }
            }

            add(nativeConnectItem)
            add(nativeDisconnectItem)
            addSeparator()
            add(showItem)
            add(exitItem)
        }
    }

    private fun createPopupDialog(): JDialog {
        // A non-modal dialog with no owner frame; its background is fully transparent, so only the
        // RoundedPanel content shows.
        val dialog = JDialog(null as Frame?, false).apply {
            isUndecorated = true
            isAlwaysOnTop = true
            background = java.awt.Color(0, 0, 0, 0)
            // Clicks on the desktop or another program never reach outsideClickListener, so the
            // popup also hides when it loses focus. The stamp keeps the tray click that took the
            // focus from opening it again.
            addWindowFocusListener(object : WindowAdapter() {
                override fun windowLostFocus(event: WindowEvent) {
                    lastMenuToggleAtMs = System.currentTimeMillis()
                    hideMenu()
                }
            })
        }

        val root = RoundedPanel().apply {
            border = EmptyBorder(12, 12, 12, 12)
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            // Height 0 is a placeholder; it is replaced once all rows have been added.
            preferredSize = Dimension(256, 0)
        }

        val header = JPanel().apply {
            isOpaque = false
            alignmentX = Component.LEFT_ALIGNMENT
            layout = BoxLayout(this, BoxLayout.X_AXIS)
        }

        // Held at a fixed 24×24 so the 22 px status icon never moves the header text.
        headerIconLabel = JLabel().apply {
            preferredSize = Dimension(24, 24)
            minimumSize = preferredSize
            maximumSize = preferredSize
        }
        header.add(headerIconLabel)
        header.add(Box.createHorizontalStrut(10))

        val headerText = JPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
        }
        headerText.add(JLabel("Dracon VPN").apply {
            foreground = TrayPalette.text
            font = font.deriveFont(14f).deriveFont(Font.BOLD)
        })
        statusLabel = JLabel().apply {
            foreground = TrayPalette.muted
            font = font.deriveFont(12f)
            border = EmptyBorder(4, 0, 0, 0)
        }
        headerText.add(statusLabel)
        header.add(headerText)

        root.add(header)
        root.add(Box.createVerticalStrut(10))
        root.add(menuDivider())
        root.add(Box.createVerticalStrut(8))

        // Only these two buttons are stored, since updatePresentation switches them on and off by
        // status.
        connectButton = createMenuButton("Подключить", TrayPalette.action) {
            hideMenu()
            onConnect()
        }
        disconnectButton = createMenuButton("Отключить", TrayPalette.green) {
            hideMenu()
            onDisconnect()
        }

        val showButton = createMenuButton("Открыть", TrayPalette.text) {
            hideMenu()
            onShow()
        }
        val exitButton = createMenuButton("Выход", TrayPalette.muted) {
            hideMenu()
            onExit()
        }

        root.add(connectButton)
        root.add(Box.createVerticalStrut(4))
        root.add(disconnectButton)
        root.add(Box.createVerticalStrut(8))
        root.add(menuDivider())
        root.add(Box.createVerticalStrut(8))
        root.add(showButton)
        root.add(Box.createVerticalStrut(4))
        root.add(exitButton)
        // The fixed 256 px width keeps its height from the buttons above, so pack shows them all.
        root.preferredSize = Dimension(256, root.layout.preferredLayoutSize(root).height)

        dialog.contentPane = root
        return dialog
    }

    /**
     * The colours for the enabled and disabled states are kept as client properties, and the
     * model's change listener picks between them.
     */
    private fun createMenuButton(text: String, enabledForeground: Color, action: () -> Unit): JButton {
        val button = JButton(text).apply {
            alignmentX = Component.LEFT_ALIGNMENT
            maximumSize = Dimension(Int.MAX_VALUE, 38)
            horizontalAlignment = SwingConstants.LEFT
            isFocusPainted = false
            isBorderPainted = false
            isContentAreaFilled = true
            isOpaque = true
            border = EmptyBorder(10, 12, 10, 12)
            margin = Insets(0, 0, 0, 0)
            background = TrayPalette.surface
            foreground = enabledForeground
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            putClientProperty("tray-enabled-foreground", enabledForeground)
            putClientProperty("tray-disabled-foreground", TrayPalette.muted)
            addActionListener { action() }
            addMouseListener(object : MouseAdapter() {
                override fun mouseEntered(event: MouseEvent) {
                    // The hover colour applies only while the button is enabled; leaving the
                    // button always restores the plain surface.
                    if (isEnabled) background = TrayPalette.surfaceHover
                }

                override fun mouseExited(event: MouseEvent) {
                    background = TrayPalette.surface
                }
            })
            // The model fires on enable changes as well as on press and rollover, so setEnabled
            // from updatePresentation swaps the text colour, and disabling a button drops any
            // hover background it still has.
            model.addChangeListener {
                foreground = if (isEnabled) {
                    getClientProperty("tray-enabled-foreground") as java.awt.Color
                } else {
                    getClientProperty("tray-disabled-foreground") as java.awt.Color
                }
                if (!isEnabled) {
                    background = TrayPalette.surface
                }
            }
        }
        return button
    }

    private fun menuDivider(): JSeparator {
        return JSeparator().apply {
            alignmentX = Component.LEFT_ALIGNMENT
            foreground = TrayPalette.border
            background = TrayPalette.border
            // A 1 px maximum height stops BoxLayout from stretching the line; the unbounded width
            // lets it span the panel.
            maximumSize = Dimension(Int.MAX_VALUE, 1)
        }
    }

    private fun loadTrayImage(resourceName: String, size: Int): Image {
        // Name and size together form the key, so the 32 px and 22 px renderings of one resource
        // are cached separately.
        val cacheKey = "$resourceName@$size"
        return imageCache.getOrPut(cacheKey) {
            TrayIconRenderer.render(resourceName, size)
        }
    }

    private fun installOutsideClickListener() {
        if (outsideClickListenerInstalled) return
        // Registers for mouse events across all of this application's windows, not just the
        // dialog.
        Toolkit.getDefaultToolkit().addAWTEventListener(
            outsideClickListener,
            AWTEvent.MOUSE_EVENT_MASK
        )
        outsideClickListenerInstalled = true
    }

    private fun uninstallOutsideClickListener() {
        if (!outsideClickListenerInstalled) return
        Toolkit.getDefaultToolkit().removeAWTEventListener(outsideClickListener)
        outsideClickListenerInstalled = false
    }

    /**
     * Picks the screen whose bounds contain the point; if none does, as can happen with the (0, 0)
     * fallback in showMenu, it uses the default screen.
     */
    private fun screenBoundsFor(x: Int, y: Int): Rectangle {
        val devices = GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices
        val point = Point(x, y)
        return devices.firstOrNull { device ->
            device.defaultConfiguration.bounds.contains(point)
        }?.defaultConfiguration?.bounds
            ?: GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration.bounds
    }
}
