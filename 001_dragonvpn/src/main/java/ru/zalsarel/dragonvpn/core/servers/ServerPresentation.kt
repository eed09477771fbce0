package ru.zalsarel.dragonvpn.core.servers

import java.util.Locale

/**
 * Returns null unless exactly two ASCII letters; "de" becomes U+1F1E9 U+1F1EA.
 */
fun flagEmojiFromCountryCode(countryCode: String): String? {
    val normalized = countryCode.trim().uppercase(Locale.ROOT)
    if (normalized.length != 2 || normalized.any { it !in 'A'..'Z' }) return null
    // Maps 'A'..'Z' onto the regional indicator symbols starting at U+1F1E6
    val regionOffset = 0x1F1E6 - 'A'.code
    return buildString {
        normalized.forEach { char ->
            appendCodePoint(char.code + regionOffset)
        }
    }
}
