/*
 * Turns a possibly null VpnServer into ServerDisplayInfo: a title, a country name, a flag emoji
 * and a country code. displayInfo picks a country hint from the server's fields and resolves it to
 * a code. It tries exact isoAliases lookups first, then scans free text for countryAliases. The
 * Russian name and flag come from that code unless the server already carries usable ones.
 */
package ru.zalsarel.dragonvpn.core.servers

import ru.zalsarel.dragonvpn.domain.models.VpnServer

object ServerPresentation {
    /**
     * A null server yields the fixed Автовыбор values with code AUTO. Example: country "", name
     * "de-1", city "Frankfurt" gives hint "de", code DE, country Германия, flag 🇩🇪 and title
     * "Германия, Frankfurt".
     */
    fun displayInfo(server: VpnServer?): ServerDisplayInfo {
        if (server == null) {
            return ServerDisplayInfo("Автовыбор", "Автовыбор", "🌐", "AUTO")
        }

        // Only the part of the name before the first hyphen counts, so "nl-2" hints "nl". If all
        // three fields are blank, the hint is empty.
        val countryHint = listOf(server.country, server.name.substringBefore('-'), server.city)
            .firstOrNull { it.isNotBlank() }
            .orEmpty()
        val code = normalizedCountryCode(countryHint, server)
        val country = countryName(code, server)
        val flag = normalizedFlag(server.flag, code)
        // True when the name prefix is just the resolved code, as "de-1" for DE, so the country
        // name is shown instead of the name.
        val technicalName = server.name.substringBefore('-').uppercase() == code

        val title = when {
            // The city is appended only when it differs from the country name, ignoring case, so
            // the country is not repeated.
            server.city.isNotBlank() && !server.city.equals(country, ignoreCase = true) -> "${country}, ${server.city}"
            technicalName -> country
            server.name.isNotBlank() -> server.name
            else -> country
        }

        return ServerDisplayInfo(title, country, flag, code)
    }

    /**
     * Exact lookups run in the order hint, full name, city, and the text scan runs only if none of
     * them is an alias. Cyrillic normalizes to an empty token, so "Германия" reaches the scan and
     * matches DE through "герман". If nothing matches, the first three letters of the hint are
     * used, so "Narnia" gives NAR, or AUTO when the hint has no Latin letters.
     */
    private fun normalizedCountryCode(countryHint: String, server: VpnServer): String {
        val clean = normalizeToken(countryHint)
        val cleanName = normalizeToken(server.name)
        val cleanCity = normalizeToken(server.city)
        return when {
            isoAliases.containsKey(clean) -> isoAliases.getValue(clean)
            isoAliases.containsKey(cleanName) -> isoAliases.getValue(cleanName)
            isoAliases.containsKey(cleanCity) -> isoAliases.getValue(cleanCity)
            else -> inferCountryByText(listOf(countryHint, server.name, server.city)) ?: clean.take(3).ifBlank { "AUTO" }
        }
    }

    /**
     * Returns null when no alias occurs in the joined values.
     */
    private fun inferCountryByText(values: List<String>): String? {
        val haystack = values.joinToString(" ").lowercase()
        // Aliases match at the start of a word in the lowercased, space-joined text. The first
        // country in declaration order that matches wins, because mapOf keeps insertion order.
        return countryAliases.entries.firstOrNull { (_, aliases) ->
            aliases.any { Regex("(?<!\\p{L})" + Regex.escape(it)).containsMatchIn(haystack) }
        }?.key
    }

    private fun countryName(code: String, server: VpnServer): String {
        val rawCountry = server.country.trim()
        // A country value longer than three characters with no hyphen or digit is shown unchanged
        // as a readable name. Values like "US" or "de-1" go through the code table, which falls
        // back to the server name or Сервер.
        if (rawCountry.length > 3 && !rawCountry.contains('-') && rawCountry.none { it.isDigit() }) return rawCountry
        return when (code) {
            "JP" -> "Япония"
            "CA" -> "Канада"
            "US" -> "США"
            "DE" -> "Германия"
            "FR" -> "Франция"
            "NL" -> "Нидерланды"
            "SG" -> "Сингапур"
            "GB" -> "Великобритания"
            "TR" -> "Турция"
            "PL" -> "Польша"
            "CN" -> "Китай"
            "IN" -> "Индия"
            "KR" -> "Южная Корея"
            "HK" -> "Гонконг"
            "AE" -> "ОАЭ"
            "CZ" -> "Чехия"
            "SE" -> "Швеция"
            "FI" -> "Финляндия"
            else -> server.name.ifBlank { "Сервер" }
        }
    }

    private fun normalizedFlag(rawFlag: String, code: String): String {
        val trimmed = rawFlag.trim()
        // Keep the given flag if it contains surrogate (emoji) or non-Latin-1 characters.
        if (trimmed.isNotEmpty() && trimmed.any { Character.getType(it) == Character.SURROGATE.toInt() || it.code > 255 }) return trimmed
        // A plain ASCII value such as "de" is replaced by the flag for the code, or by 🌐 for an
        // unknown code.
        return when (code) {
            "JP" -> "🇯🇵"
            "CA" -> "🇨🇦"
            "US" -> "🇺🇸"
            "DE" -> "🇩🇪"
            "FR" -> "🇫🇷"
            "NL" -> "🇳🇱"
            "SG" -> "🇸🇬"
            "GB" -> "🇬🇧"
            "TR" -> "🇹🇷"
            "PL" -> "🇵🇱"
            "CN" -> "🇨🇳"
            "IN" -> "🇮🇳"
            "KR" -> "🇰🇷"
            "HK" -> "🇭🇰"
            "AE" -> "🇦🇪"
            "CZ" -> "🇨🇿"
            "SE" -> "🇸🇪"
            "FI" -> "🇫🇮"
            else -> "🌐"
        }
    }

    private fun normalizeToken(value: String): String {
        // After uppercasing, only A to Z remain, so "United States" becomes UNITEDSTATES and
        // Cyrillic letters and digits vanish. The isoAliases keys use this form.
        return value.trim().uppercase().replace(Regex("[^A-Z]"), "")
    }

    private val isoAliases = mapOf(
        "JP" to "JP", "JPN" to "JP", "JAPAN" to "JP",
        "CA" to "CA", "CAN" to "CA", "CANADA" to "CA",
        "US" to "US", "USA" to "US", "UNITEDSTATES" to "US",
        "DE" to "DE", "DEU" to "DE", "GERMANY" to "DE",
        "FR" to "FR", "FRA" to "FR", "FRANCE" to "FR",
        "NL" to "NL", "NLD" to "NL", "NETHERLANDS" to "NL",
        "SG" to "SG", "SGP" to "SG", "SINGAPORE" to "SG",
        "GB" to "GB", "GBR" to "GB", "UK" to "GB", "UNITEDKINGDOM" to "GB",
        "TR" to "TR", "TUR" to "TR", "TURKEY" to "TR",
        "PL" to "PL", "POL" to "PL", "POLAND" to "PL",
        "CN" to "CN", "CHN" to "CN", "CHE" to "CH", "CHINA" to "CN",
        "IN" to "IN", "IND" to "IN", "INDIA" to "IN",
        "KR" to "KR", "KOR" to "KR", "SOUTHKOREA" to "KR",
        "HK" to "HK", "HKG" to "HK", "HONGKONG" to "HK",
        "AE" to "AE", "ARE" to "AE", "UAE" to "AE",
        "CZ" to "CZ", "CZE" to "CZ", "CZECHIA" to "CZ", "CZECHREPUBLIC" to "CZ",
        "SE" to "SE", "SWE" to "SE", "SWEDEN" to "SE",
        "FI" to "FI", "FIN" to "FI", "FINLAND" to "FI"
    )

    /**
     * Russian entries are stems, so inflected forms such as Германии still match.
     */
    private val countryAliases = mapOf(
        "JP" to listOf("япони", "japan", "tokyo", "osaka"),
        "CA" to listOf("канада", "canada", "toronto", "montreal", "vancouver"),
        "US" to listOf("сша", "usa", "united states", "new york", "los angeles", "miami"),
        "DE" to listOf("герман", "germany", "deutschland", "frankfurt", "berlin"),
        "FR" to listOf("франц", "france", "paris", "marsel"),
        "NL" to listOf("нидерланд", "netherlands", "amsterdam", "rotterdam"),
        "SG" to listOf("сингапур", "singapore"),
        "GB" to listOf("британ", "england", "london", "united kingdom", "uk"),
        "TR" to listOf("турц", "turkey", "istanbul"),
        "PL" to listOf("польш", "poland", "warsaw"),
        "CN" to listOf("китай", "china", "beijing", "shanghai"),
        "IN" to listOf("инд", "india", "mumbai", "delhi"),
        "KR" to listOf("коре", "korea", "seoul"),
        "HK" to listOf("гонконг", "hong kong"),
        "AE" to listOf("оаэ", "uae", "dubai", "abu dhabi"),
        "CZ" to listOf("чех", "czech", "prague", "praha"),
        "SE" to listOf("швец", "sweden", "stockholm"),
        "FI" to listOf("фин", "finland", "helsinki")
    )
}
