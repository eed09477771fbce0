/*
 * Builds short texts for a server card: a title, an optional recommendation badge and a ping
 * label. The badge and the ping label are in English when the language tag starts with "en", such
 * as "en-US", and in Russian for any other tag, including an empty one.
 */
package ru.zalsarel.dragonvpn.core.servers

import java.util.Locale
import ru.zalsarel.dragonvpn.domain.models.VpnServer

object ServerCardPresentation {
    fun title(server: VpnServer): String {
        val display = ServerPresentation.displayInfo(server)
        // This branch differs from displayInfo's title, which can fall back to the server name
        // here. A city equal to the country name always yields the bare country name.
        return if (server.city.isNotBlank() && server.city.equals(display.countryName, ignoreCase = true)) {
            display.countryName
        } else {
            display.title
        }
    }

    fun recommendationLabel(recommended: Boolean, languageTag: String): String? {
        if (!recommended) return null
        return if (languageTag.lowercase(Locale.ROOT).startsWith("en")) {
            "Smart choice"
        } else {
            "Умный выбор"
        }
    }

    fun latencyLabel(pingMs: Int?, languageTag: String): String {
        if (pingMs == null) {
            return if (languageTag.lowercase(Locale.ROOT).startsWith("en")) {
                "No ping data"
            } else {
                "Нет данных о пинге"
            }
        }
        return if (languageTag.lowercase(Locale.ROOT).startsWith("en")) {
            "$pingMs ms"
        } else {
            "$pingMs мс"
        }
    }
}
