/*
 * Holds the appearance values that AppearanceStorage reads and writes, and each one has a default.
 */
package ru.zalsarel.dragonvpn.core.storage

import ru.zalsarel.dragonvpn.designsystem.DragonAppearance
import ru.zalsarel.dragonvpn.designsystem.MandalaSettings

data class DesktopAppearance(
    val colors: DragonAppearance = DragonAppearance(),
    val mandala: MandalaSettings = MandalaSettings(),
    val motionEnabled: Boolean = true,
)
