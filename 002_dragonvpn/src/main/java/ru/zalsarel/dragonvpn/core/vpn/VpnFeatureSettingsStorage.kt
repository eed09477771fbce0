/*
 * Saves the feature settings as JSON in a per-user directory, which is created on construction.
 * Loading returns default settings when the file is missing, unreadable or empty.
 */
package ru.zalsarel.dragonvpn.core.vpn

import com.google.gson.Gson
import java.io.File

class VpnFeatureSettingsStorage(
    private val storageDir: File = File(
        System.getProperty("user.home"),
        "AppData\\Local\\DraconVPN",
    ),
) {
    private val gson = Gson()
    private val settingsFile = File(storageDir, "vpn-features.json")

    init {
        if (!storageDir.exists()) {
            storageDir.mkdirs()
        }
    }

    fun load(): VpnFeatureSettings {
        return runCatching {
            if (!settingsFile.exists()) {
                // This return leaves load directly, before the getOrDefault fallback is reached.
                return VpnFeatureSettings()
            }

            gson.fromJson(settingsFile.readText(), VpnFeatureSettings::class.java)
                ?: VpnFeatureSettings()
        }.getOrDefault(VpnFeatureSettings())
    }

    fun save(settings: VpnFeatureSettings) {
        settingsFile.writeText(gson.toJson(settings))
    }
}
