/*
 * Persists UI settings as JSON in a single file inside a per-user directory, which is created when
 * the storage object is built. Reading tolerates failure, while writing does not.
 */
package ru.zalsarel.dragonvpn.core.storage

import com.google.gson.Gson
import java.io.File

class UiSettingsStorage(
    private val storageDir: File = File(System.getProperty("user.home"), "AppData\\Local\\DraconVPN")
) {
    private val gson = Gson()
    private val settingsFile = File(storageDir, "ui-settings.json")

    init {
        if (!storageDir.exists()) {
            storageDir.mkdirs()
        }
    }

    fun load(): UiSettings {
        // A missing file, an empty file (Gson returns null) and any read or parse exception all
        // resolve to a default UiSettings().
        return runCatching {
            if (!settingsFile.exists()) {
                return@runCatching UiSettings()
            }

            // Gson can leave themeMode unset, so fall back to the system theme.
            gson.fromJson(settingsFile.readText(), UiSettings::class.java)?.let { parsed ->
                parsed.copy(
                    themeMode = runCatching { parsed.themeMode }.getOrNull() ?: AppThemeMode.System
                )
            } ?: UiSettings()
        }.getOrDefault(UiSettings())
    }

    fun save(settings: UiSettings) {
        settingsFile.writeText(gson.toJson(settings))
    }
}
