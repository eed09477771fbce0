/*
 * Checks UiSettingsStorage on ui-settings.json. Settings round-trip, unknown keys such as gateway
 * are kept on save, a regional tag such as en-US loads as en, and unparsable JSON gives defaults.
 */
package ru.zalsarel.dragonvpn.core.storage

import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class UiSettingsStorageTest {
    private val directory = createTempDirectory().toFile()
    private val file = File(directory, "ui-settings.json")

    @Test
    fun settingsRoundTripAndOtherKeysStay() {
        // An unrelated gateway entry is written first, so the save has to merge rather than
        // overwrite.
        file.writeText("""{"gateway":{"ssid":"Home"}}""")
        val settings = UiSettings(themeMode = AppThemeMode.Light, languageTag = "en", hasSeenOnboarding = true)
        UiSettingsStorage(directory).save(settings)
        assertEquals(settings, UiSettingsStorage(directory).load())
        assertTrue(file.readText().contains("\"ssid\":\"Home\""))
    }

    @Test
    fun languageIsNormalizedAndBadFilesGiveDefaults() {
        file.writeText("""{"themeMode":"Dark","languageTag":"en-US"}""")
        assertEquals(UiSettings(themeMode = AppThemeMode.Dark, languageTag = "en"), UiSettingsStorage(directory).load())
        file.writeText("{not json")
        assertEquals(UiSettings(), UiSettingsStorage(directory).load())
    }
}
