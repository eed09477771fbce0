/*
 * Turns a raw engine error string into a short Russian message for the user by case-insensitive
 * substring checks, and returns the generic try-another-server text for null, blank or unmatched
 * input.
 */
package ru.zalsarel.dragonvpn.core.vpn

object EngineErrorMapper {
    fun humanize(raw: String?): String {
        val value = raw?.trim().orEmpty()
        if (value.isBlank()) return "Не удалось подключиться. Попробуйте другой сервер."
        return when {
            // Branches are checked top to bottom and the first match wins, so an error containing
            // both "tun" and "Access is denied" gets the administrator-rights text even if it also
            // mentions a timeout.
            value.contains("configure tun interface", ignoreCase = true) && value.contains("Access is denied", ignoreCase = true) ->
                "Для запуска VPN-туннеля нужны права администратора Windows"
            value.contains("Access is denied", ignoreCase = true) && value.contains("tun", ignoreCase = true) ->
                "Для запуска VPN-туннеля нужны права администратора Windows"
            value.contains("connection refused", ignoreCase = true) -> "Сервер временно недоступен"
            value.contains("no such host", ignoreCase = true) || value.contains("dns", ignoreCase = true) ->
                "Не удаётся определить адрес сервера"
            value.contains("handshake", ignoreCase = true) -> "Не удалось безопасно установить соединение"
            value.contains("timeout", ignoreCase = true) || value.contains("deadline exceeded", ignoreCase = true) ->
                "Сервер отвечает слишком долго"
            value.contains("forbidden", ignoreCase = true) || value.contains("unauthorized", ignoreCase = true) ->
                "Доступ к серверу отклонён"
            else -> "Не удалось подключиться. Попробуйте другой сервер."
        }
    }
}
