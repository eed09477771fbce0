/*
 * Turns a raw engine error string into a Russian message for the user. Known error codes and
 * common network phrases are matched by case-insensitive substring, and the first match wins. An
 * unmatched code-like string gets the generic retry message, and any other text is returned
 * trimmed.
 */
package ru.zalsarel.dragonvpn.core.vpn

internal object EngineErrorMapper {
    fun humanize(raw: String?): String {
        // Null becomes an empty string and whitespace is trimmed, so text passed through by the
        // else branch carries no padding.
        val text = raw?.trim().orEmpty()
        // Blank or null input gets the same generic message as bare codes below.
        if (text.isBlank()) return "Не удалось подключиться. Попробуйте другой сервер."
        // Branches are tried top to bottom, so "handshake timeout" yields the handshake message,
        // not the timeout one.
        return when {
            text.contains("regional_candidate_unavailable", ignoreCase = true) ->
                "Выбранный регион временно недоступен. Выберите другой сервер или повторите попытку через минуту."
            text.contains("pool_cycle_exhausted", ignoreCase = true) ->
                "Все серверы этого региона временно недоступны. Выберите другой регион."
            text.contains("traffic_validation_failed", ignoreCase = true) ->
                "Туннель запущен, но трафик не прошёл проверку. Dracon VPN попробует другой сервер."
            text.contains("service_destroyed", ignoreCase = true) ->
                "Системная служба VPN остановилась. Повторите подключение, служба восстановится автоматически."
            text.contains("bootstrap_unavailable", ignoreCase = true) ->
                "Не удалось получить список серверов. Проверьте интернет и повторите попытку."
            text.contains("egress_mismatch", ignoreCase = true) ->
                "Проверка внешнего адреса не совпала. Dracon VPN переподключит защищённый канал."
            text.contains("underlying_lost", ignoreCase = true) ->
                "Сеть изменилась или временно пропала. Dracon VPN восстановит соединение автоматически."
            // Both this and the next branch need "access is denied". This one names the tun
            // interface phrase, while the next accepts "tun" anywhere, including inside words like
            // "tunnel".
            text.contains("configure tun interface", ignoreCase = true) &&
                text.contains("access is denied", ignoreCase = true) ->
                "Для запуска VPN-туннеля нужны права администратора Windows"
            text.contains("access is denied", ignoreCase = true) &&
                text.contains("tun", ignoreCase = true) ->
                "Для запуска VPN-туннеля нужны права администратора Windows"
            text.contains("connection refused", ignoreCase = true) -> "Сервер временно недоступен"
            // "dns" is a plain substring, so text such as "dns lookup failed" lands here unless an
            // earlier branch matched.
            text.contains("no such host", ignoreCase = true) ||
                text.contains("dns", ignoreCase = true) ->
                "Не удаётся определить адрес сервера"
            text.contains("handshake", ignoreCase = true) -> "Не удалось безопасно установить соединение"
            text.contains("timeout", ignoreCase = true) ||
                text.contains("deadline exceeded", ignoreCase = true) ->
                "Сервер отвечает слишком долго"
            text.contains("forbidden", ignoreCase = true) ||
                text.contains("unauthorized", ignoreCase = true) -> "Доступ к серверу отклонён"
            // Bare machine-style codes are not shown to the user as-is
            text.matches(Regex("^[a-z0-9_.:-]+$", RegexOption.IGNORE_CASE)) ->
                "Не удалось подключиться. Попробуйте другой сервер."
            else -> text
        }
    }
}
