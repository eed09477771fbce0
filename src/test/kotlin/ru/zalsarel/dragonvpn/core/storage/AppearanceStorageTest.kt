/*
 * Round-trips DesktopAppearance through AppearanceStorage in a temporary directory and checks the
 * fallbacks. A missing file or unparsable JSON gives defaults, while a single bad field falls back
 * on its own and the good fields survive.
 */
package ru.zalsarel.dragonvpn.core.storage

import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import ru.zalsarel.dragonvpn.designsystem.DragonAppearance
import ru.zalsarel.dragonvpn.designsystem.MandalaColor
import ru.zalsarel.dragonvpn.designsystem.MandalaSettings
import ru.zalsarel.dragonvpn.designsystem.MandalaShape

class AppearanceStorageTest {
    private val directory = createTempDirectory().toFile()
    private val storage = AppearanceStorage(directory)

    @Test
    fun appearanceRoundTrips() {
        val appearance = DesktopAppearance(
            colors = DragonAppearance(accentArgb = 0xFF123456.toInt(), isCustomized = true),
            mandala = MandalaSettings(shape = MandalaShape.SPIRAL, color = MandalaColor.GOLD),
            motionEnabled = false,
        )
        storage.save(appearance)
        assertEquals(appearance, storage.load())
        // Saving writes exactly one file, appearance.json, and nothing else in the directory.
        assertEquals(listOf("appearance.json"), directory.list()?.toList())
    }

    @Test
    fun unreadableFileGivesDefaultsAndMissingKeysFallBackAlone() {
        assertEquals(DesktopAppearance(), storage.load())
        File(directory, "appearance.json").writeText("{not json")
        assertEquals(DesktopAppearance(), storage.load())
        // mandala holds an unparsable string, so only it reverts to its default while
        // motionEnabled=false is kept.
        File(directory, "appearance.json").writeText("""{"motionEnabled":false,"mandala":"{broken"}""")
        assertEquals(DesktopAppearance(motionEnabled = false), storage.load())
    }
}
