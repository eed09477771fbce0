/*
 * Converts the text fields for app paths and DNS servers into lists and back, and checks a whole
 * settings object. DNS parsing either normalises each address or throws, and validate reuses it on
 * the stored list.
 */
package ru.zalsarel.dragonvpn.core.vpn

import java.net.Inet6Address
import java.net.InetAddress

object VpnFeatureSettingsCodec {
    fun parseDirectProcessPaths(raw: String): List<String> {
        // seen holds lowercased keys only for lookup, while output keeps the original order.
        val seen = linkedSetOf<String>()
        val output = mutableListOf<String>()

        // Duplicates are detected case-insensitively; the first spelling is kept.
        raw.split(Regex("[\\r\\n;]+"))
            .map { it.trim().trim('"') }
            .filter { it.isNotBlank() }
            .forEach { entry ->
                val key = entry.lowercase()
                // Example: "a.exe" followed by "A.EXE" keeps only "a.exe".
                if (seen.add(key)) {
                    output += entry
                }
            }

        return output
    }

    fun formatDirectProcessPaths(paths: List<String>): String {
        return paths
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .joinToString(System.lineSeparator())
    }

    fun parseCustomDnsServers(raw: String): List<String> {
        // Commas, semicolons and any whitespace all separate entries.
        return raw.split(Regex("[,;\\s]+"))
            .filter { it.isNotBlank() }
            .map { value ->
                when {
                    // IPv4 octets are re-joined without leading zeros.
                    value.split('.').size == 4 && value.split('.').all { part ->
                        part.matches(Regex("[0-9]{1,3}")) &&
                            part.toInt() in 0..255
                    } -> value.split('.').joinToString(".") { it.toInt().toString() }
                    // IPv6 needs only hex digits, colons and dots, and InetAddress must parse it
                    // as Inet6Address; anything else falls through to the exception.
                    value.contains(':') && value.matches(Regex("[0-9A-Fa-f:.]+")) &&
                        runCatching { InetAddress.getByName(value) }
                            .getOrNull() is Inet6Address -> value.lowercase()
                    else -> {
                        throw IllegalArgumentException(
                            "Укажите DNS как IPv4 или IPv6: $value",
                        )
                    }
                }
            }
            .distinct()
    }

    /**
     * Returns nothing on success and throws IllegalArgumentException on a bad DNS entry or an
     * empty include-only list.
     */
    fun validate(settings: VpnFeatureSettings) {
        // The result is discarded; only the exception matters.
        parseCustomDnsServers(settings.customDnsServers.joinToString(","))

        require(
            !settings.splitTunnelEnabled ||
                !settings.splitTunnelIncludeOnly ||
                settings.directProcessPaths.any { it.isNotBlank() },
        ) {
            "Для режима «Только выбранные приложения» добавьте хотя бы один .exe."
        }
    }
}
