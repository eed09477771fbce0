/*
 * Persists VPN feature settings as JSON in a file under a per-user directory that is created on
 * construction. Both load and save pass data through normalize, and load returns defaults when the
 * file is missing or reading, parsing or normalizing throws.
 */
package ru.zalsarel.dragonvpn.core.vpn

import com.google.gson.Gson
import java.io.File

class VpnFeatureSettingsStorage(
    private val storageDir: File = File(System.getProperty("user.home"), "AppData\\Local\\DraconVPN"),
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
                return VpnFeatureSettings()
            }

            // Gson yields null for empty file content, so that case also falls back to defaults.
            val settings = gson.fromJson(settingsFile.readText(), VpnFeatureSettings::class.java) ?: VpnFeatureSettings()
            normalize(settings)
        }.getOrElse {
            VpnFeatureSettings()
        }
    }

    fun save(settings: VpnFeatureSettings) {
        // Validation sees the raw settings, before normalize trims or drops anything.
        VpnFeatureSettingsCodec.validate(settings)
        settingsFile.writeText(gson.toJson(normalize(settings)))
    }

    private fun normalize(settings: VpnFeatureSettings): VpnFeatureSettings {
        // DNS entries are joined with commas and re-parsed by the codec.
        val normalized = settings.copy(
            customDnsServers = VpnFeatureSettingsCodec.parseCustomDnsServers(
                settings.customDnsServers.joinToString(","),
            ),
        )

        // Paths are trimmed, blanks dropped and duplicates removed in order, so [" a ", "", "a"]
        // becomes ["a"].
        return if (normalized.splitTunnelEnabled) {
            normalized.copy(
                directProcessPaths = normalized.directProcessPaths
                    .map { it.trim() }
                    .filter { it.isNotBlank() }
                    .distinct(),
            )
        } else {
            // With split tunnelling off, stored paths are discarded.
            normalized.copy(
                directProcessPaths = emptyList(),
                splitTunnelEnabled = false,
            )
        }
    }
}
