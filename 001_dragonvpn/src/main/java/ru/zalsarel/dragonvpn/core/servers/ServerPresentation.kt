/*
 * Turns a VpnServer into display data: a title, a country name, a flag emoji and an ISO alpha-2
 * code, or "AUTO" when no country is found. displayInfo collects text candidates from the server.
 * normalizedCountryCode resolves them through countryCodeFromValue, which tries plain two-letter
 * codes, the fixed isoAliases table and a lazily built table of JDK locale names. Only after that
 * does it fall back to substring search over countryAliases. The resolved code then drives
 * countryName and normalizedFlag, and flagEmojiFromCountryCode turns a code into regional
 * indicator symbols.
 */
package ru.zalsarel.dragonvpn.core.servers

import java.util.Locale
import ru.zalsarel.dragonvpn.domain.models.VpnServer

/**
 * Returns the flag emoji for a two-letter code, or null for anything else, including three-letter
 * codes and "AUTO".
 */
fun flagEmojiFromCountryCode(countryCode: String): String? {
    val normalized = countryCode.trim().uppercase(Locale.ROOT)
    if (normalized.length != 2 || normalized.any { it !in 'A'..'Z' }) return null
    // Maps 'A'..'Z' onto the regional indicator symbols starting at U+1F1E6
    val regionOffset = 0x1F1E6 - 'A'.code
    // Example: "de" becomes "DE". 'D' (68) plus the offset gives U+1F1E9 and 'E' gives U+1F1EA,
    // which together form the German flag.
    return buildString {
        normalized.forEach { char ->
            appendCodePoint(char.code + regionOffset)
        }
    }
}

object ServerPresentation {

    // Russian display names for ISO alpha-2 codes.
    private val preferredCountryNames = mapOf(
        "AE" to "ОАЭ",
        "CA" to "Канада",
        "CH" to "Швейцария",
        "CN" to "Китай",
        "CZ" to "Чехия",
        "DE" to "Германия",
        "ES" to "Испания",
        "FI" to "Финляндия",
        "FR" to "Франция",
        "GB" to "Великобритания",
        "HK" to "Гонконг",
        "IN" to "Индия",
        "IS" to "Исландия",
        "IT" to "Италия",
        "JP" to "Япония",
        "KR" to "Южная Корея",
        "NL" to "Нидерланды",
        "PL" to "Польша",
        "PT" to "Португалия",
        "RU" to "Россия",
        "SE" to "Швеция",
        "SG" to "Сингапур",
        "TR" to "Турция",
        "TW" to "Тайвань",
        "UA" to "Украина",
        "US" to "США",
    )

    // Normalized (letters only, upper case) codes and English names mapped to ISO alpha-2 codes.
    private val isoAliases = mapOf(
        "JP" to "JP", "JPN" to "JP", "JAPAN" to "JP",
        "CA" to "CA", "CAN" to "CA", "CANADA" to "CA",
        "US" to "US", "USA" to "US", "UNITEDSTATES" to "US",
        "DE" to "DE", "DEU" to "DE", "GER" to "DE", "GERMANY" to "DE",
        "FR" to "FR", "FRA" to "FR", "FRANCE" to "FR",
        "NL" to "NL", "NLD" to "NL", "NETHERLANDS" to "NL",
        "SG" to "SG", "SGP" to "SG", "SINGAPORE" to "SG",
        "GB" to "GB", "GBR" to "GB", "UK" to "GB", "UNITEDKINGDOM" to "GB",
        "TR" to "TR", "TUR" to "TR", "TURKEY" to "TR",
        "PL" to "PL", "POL" to "PL", "POLAND" to "PL",
        "CN" to "CN", "CHN" to "CN", "CHINA" to "CN",
        "CH" to "CH", "CHE" to "CH", "SUI" to "CH", "SWITZERLAND" to "CH",
        "ES" to "ES", "ESP" to "ES", "SPAIN" to "ES",
        "IS" to "IS", "ISL" to "IS", "ICELAND" to "IS",
        "IN" to "IN", "IND" to "IN", "INDIA" to "IN",
        "KR" to "KR", "KOR" to "KR", "SOUTHKOREA" to "KR",
        "HK" to "HK", "HKG" to "HK", "HONGKONG" to "HK",
        "AE" to "AE", "ARE" to "AE", "UAE" to "AE",
        "CZ" to "CZ", "CZE" to "CZ", "CZECHIA" to "CZ", "CZECHREPUBLIC" to "CZ",
        "SE" to "SE", "SWE" to "SE", "SWEDEN" to "SE",
        "FI" to "FI", "FIN" to "FI", "FINLAND" to "FI",
    )

    // Lower-case substrings searched in the server's text fields to guess the country.
    private val countryAliases = mapOf(
        "JP" to listOf("япони", "japan", "tokyo", "osaka"),
        "CA" to listOf("канада", "canada", "toronto", "montreal", "vancouver"),
        "US" to listOf("сша", "usa", "united states", "new york", "los angeles", "miami"),
        "DE" to listOf("герман", "germany", "deutschland", "frankfurt", "berlin"),
        "FR" to listOf("франц", "france", "paris", "марсел", "marseille"),
        "NL" to listOf("нидерланд", "netherlands", "amsterdam", "rotterdam"),
        "SG" to listOf("сингапур", "singapore"),
        "GB" to listOf("британ", "england", "london", "united kingdom", "uk"),
        "TR" to listOf("турц", "turkey", "istanbul"),
        "PL" to listOf("польш", "poland", "warsaw"),
        "CN" to listOf("китай", "china", "beijing", "shanghai", "guangzhou"),
        "IN" to listOf("инд", "india", "mumbai", "delhi"),
        "KR" to listOf("коре", "korea", "seoul"),
        "HK" to listOf("гонконг", "hong kong"),
        "AE" to listOf("оаэ", "uae", "dubai", "abu dhabi"),
        "CZ" to listOf("чех", "czech", "prague", "praha"),
        "SE" to listOf("швец", "sweden", "stockholm"),
        "FI" to listOf("фин", "finland", "helsinki"),
        "CH" to listOf("швейц", "switzerland", "zurich", "geneva", "bern"),
        "ES" to listOf("испан", "spain", "madrid", "barcelona"),
        "IS" to listOf("исланд", "iceland", "reykjavik"),
    )

    // Normalized ISO codes and Russian/English locale country names mapped to ISO alpha-2 codes.
    private val localeCountryAliases: Map<String, String> by lazy {
        // Built only on first access, from every country that Locale.getISOCountries lists. Each
        // code, its three-letter form and its Russian and English names are stored in lookup form,
        // so "United States" is stored as "unitedstates". When two countries share a key, the
        // later one overwrites the earlier.
        val aliases = LinkedHashMap<String, String>()
        Locale.getISOCountries().forEach { countryCode ->
            val locale = Locale("", countryCode)
            // isO3Country can throw for a code with no three-letter form; such a code then
            // contributes only its other names.
            val iso3 = runCatching { locale.isO3Country }.getOrNull()

            listOfNotNull(
                countryCode,
                iso3,
                locale.getDisplayCountry(RUSSIAN_LOCALE),
                locale.getDisplayCountry(Locale.ENGLISH),
            ).forEach { value ->
                val key = normalizeLookupToken(value)
                // Names that normalize to nothing are skipped, so blank input can never match a
                // key here.
                if (key.isNotBlank()) {
                    aliases[key] = countryCode
                }
            }
        }
        aliases
    }

    /**
     * A null server means automatic selection and gets a fixed entry with the "AUTO" code and a
     * globe flag.
     */
    fun displayInfo(server: VpnServer?): ServerDisplayInfo {
        if (server == null) {
            return ServerDisplayInfo(
                title = "Автовыбор",
                countryName = "Автовыбор",
                flag = "🌐",
                flagCode = "AUTO",
            )
        }

        // The order sets priority: the country field first, then the name up to its first hyphen
        // ("DE" from "DE-2"), then the city, then the whole name.
        val technicalCandidates = listOf(
            server.country,
            server.name.substringBefore('-'),
            server.city,
            server.name,
        )
        val code = normalizedCountryCode(server, technicalCandidates)
        val countryName = countryName(code, server)
        val flag = normalizedFlag(server.flag, code)
        // True when the name's prefix alone resolves to the chosen code, as "DE-2" does on a
        // German server; such names are replaced by the country name.
        val isTechnicalLabel = countryCodeFromValue(server.name.substringBefore('-')) == code

        val shouldShowCity = server.city.isNotBlank() &&
            !server.city.equals(countryName, ignoreCase = true)

        // Example: city "Frankfurt" with code DE gives "Германия, Frankfurt", and name "DE-2" with
        // no city gives "Германия". A free-form name such as "My server" with no city is kept as
        // it is.
        val title = when {
            shouldShowCity -> "$countryName, ${server.city}"
            isTechnicalLabel -> countryName
            server.name.isNotBlank() -> server.name
            else -> countryName
        }

        return ServerDisplayInfo(
            title = title,
            countryName = countryName,
            flag = flag,
            flagCode = code,
        )
    }

    private fun normalizedCountryCode(
        server: VpnServer,
        candidates: List<String>,
    ): String {
        // An explicit countryCode field wins first. Next comes the first candidate that resolves
        // as a code or a name, then text search, and "AUTO" when nothing matches.
        countryCodeFromValue(server.countryCode)
            ?.let { return it }

        candidates.firstNotNullOfOrNull { value ->
            countryCodeFromValue(value)
        }?.let { return it }

        return inferCountryByText(candidates)
            ?: "AUTO"
    }

    /**
     * Declared after localeCountryAliases, but that property reads it only inside its lazy block,
     * which runs after the object is initialized.
     */
    private val RUSSIAN_LOCALE = Locale("ru")

    private fun inferCountryByText(candidates: List<String>): String? {
        // Example: with a blank country field and no usable code, the name "tokyo-3" joins as "
        // tokyo  tokyo-3", matches "tokyo" and gives JP. The lookbehind rejects an alias that
        // follows a letter, so "uk" is not found inside "duke".
        val joined = candidates.joinToString(" ").lowercase()

        // Matching is a substring at the start of a word over lower-cased text, so with several
        // hits the first entry in countryAliases order wins.
        return countryAliases.entries.firstOrNull { (_, aliases) ->
            aliases.any { alias ->
                Regex("(?<!\\p{L})" + Regex.escape(alias)).containsMatchIn(joined)
            }
        }?.key
    }

    private fun countryName(
        code: String,
        server: VpnServer,
    ): String {
        // A known code takes its name from preferredCountryNames, otherwise from the JDK's Russian
        // display name and then the English one. "AUTO" falls through to the server's own fields.
        countryNameFromCode(code)?.let { return it }

        val countryField = server.country.trim()

        return when {
            // The country field is shown only when it looks like a name: longer than three
            // characters, with no hyphen and no digit. "Atlantis" passes, but "de-2" or "USA" does
            // not.
            countryField.length > 3 &&
                !countryField.contains('-') &&
                countryField.none(Char::isDigit) ->
                countryField

            server.name.isNotBlank() ->
                server.name

            else ->
                "Сервер"
        }
    }

    private fun countryNameFromCode(code: String): String? {
        if (code == "AUTO") {
            return null
        }

        preferredCountryNames[code]?.let { return it }

        val locale = Locale("", code)

        return locale.getDisplayCountry(RUSSIAN_LOCALE)
            .takeIf { it.isNotBlank() }
            ?: locale.getDisplayCountry(Locale.ENGLISH)
                .takeIf { it.isNotBlank() }
    }

    private fun normalizedFlag(
        rawFlag: String,
        code: String,
    ): String {
        val trimmed = rawFlag.trim()

        return when {
            // The server's flag is kept only if it is exactly one regional indicator pair.
            // Otherwise a flag is built from the code, and "AUTO" gets the globe.
            trimmed.isRegionalIndicatorFlag() -> trimmed
            else -> flagEmojiFromCountryCode(code) ?: "🌐"
        }
    }

    // A flag emoji is exactly two regional indicator symbols.
    private fun String.isRegionalIndicatorFlag(): Boolean {
        if (isBlank()) {
            return false
        }

        // Counts code points rather than chars, because each regional indicator is a surrogate
        // pair and a flag is four chars long.
        val points = codePoints().toArray()

        return points.size == 2 &&
            points.all { codePoint ->
                codePoint in 0x1F1E6..0x1F1FF
            }
    }

    private fun countryCodeFromValue(value: String): String? {
        val raw = value.trim().uppercase(Locale.ROOT)

        // Any two letters are accepted as a code, even if no table knows them; only "UK" is
        // rewritten, to "GB".
        if (raw.length == 2 && raw.all { it in 'A'..'Z' }) {
            return when (raw) {
                "UK" -> "GB"
                else -> raw
            }
        }

        // Keeps only A to Z, so "United States" becomes "UNITEDSTATES" for isoAliases. Cyrillic
        // input is emptied here and can match only through the locale lookup on the original
        // value.
        val normalized = normalizeToken(raw)

        isoAliases[normalized]?.let { return it }

        // Empty or blank input finds nothing here, because blank keys were never stored, so the
        // method returns null.
        localeCountryAliases[normalizeLookupToken(value)]?.let { return it }

        return null
    }

    private fun normalizeToken(value: String): String {
        return value
            .trim()
            .uppercase(Locale.ROOT)
            .replace(Regex("[^A-Z]"), "")
    }

    /**
     * Keeps digits and letters of any script, unlike normalizeToken, so Russian names survive:
     * "Германия" becomes "германия".
     */
    private fun normalizeLookupToken(value: String): String {
        return value
            .trim()
            .lowercase(Locale.ROOT)
            .filter { it.isLetterOrDigit() }
    }
}
