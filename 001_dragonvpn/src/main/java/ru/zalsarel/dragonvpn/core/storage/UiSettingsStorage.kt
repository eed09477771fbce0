/*
 * Stores UiSettings as JSON in ui-settings.json and creates the storage directory when the object
 * is built. load maps the file's top-level fields straight onto UiSettings with Gson and then
 * normalizes them. save merges into whatever JSON object the file already holds.
 */
package ru.zalsarel.dragonvpn.core.storage

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import ru.zalsarel.dragonvpn.core.localization.DesktopLanguage

class UiSettingsStorage(
    private val storageDir: File = File(System.getProperty("user.home"), "AppData\\Local\\DraconVPN"),
) {
    private val gson = Gson()
    private val settingsFile = File(storageDir, "ui-settings.json")

    init {
        if (!storageDir.exists()) {
            storageDir.mkdirs()
        }
    }

    /**
     * A missing or empty file, or any read or parse error, returns default settings. The language
     * tag is passed through DesktopLanguage.normalize.
     */
    fun load(): UiSettings = runCatching {
        if (!settingsFile.exists()) return UiSettings()
        val parsed = gson.fromJson(settingsFile.readText(), UiSettings::class.java) ?: return UiSettings()
        // Gson can leave themeMode null despite its non-null type.
        val safeThemeMode = runCatching { parsed.themeMode }
            .getOrNull() ?: AppThemeMode.System
        parsed.copy(
            themeMode = safeThemeMode,
            languageTag = DesktopLanguage.normalize(parsed.languageTag),
        )
    }.getOrElse { UiSettings() }

    fun save(settings: UiSettings) {
        val document = if (settingsFile.exists()) {
            runCatching { JsonParser.parseString(settingsFile.readText()).asJsonObject }
                .getOrDefault(JsonObject())
        } else {
            JsonObject()
        }
        // The settings are written both nested under "ui" and as top-level fields, and load reads
        // only the top-level ones. Other keys already in the file are kept.
        document.add("ui", gson.toJsonTree(settings))
        document.addProperty("themeMode", settings.themeMode.name)
        document.addProperty("languageTag", settings.languageTag)
        document.addProperty("hasSeenOnboarding", settings.hasSeenOnboarding)
        settingsFile.writeText(gson.toJson(document))
    }
}
