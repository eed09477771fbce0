/*
 * Converts the direct-process path list to and from one text string.
 */
package ru.zalsarel.dragonvpn.core.vpn

import java.util.Locale

object VpnFeatureSettingsCodec {
    /**
     * Splits on line breaks or semicolons, strips surrounding quotes, drops blanks and keeps the
     * first of case-insensitive repeats.
     */
    fun parseDirectProcessPaths(raw: String): List<String> =
        raw.split(Regex("[\\r\\n;]+"))
            .map { it.trim().trim('"') }
            .filter { it.isNotBlank() }
            .distinctBy { it.lowercase(Locale.ROOT) }

    fun formatDirectProcessPaths(paths: List<String>): String =
        paths
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .joinToString(System.lineSeparator())
}
