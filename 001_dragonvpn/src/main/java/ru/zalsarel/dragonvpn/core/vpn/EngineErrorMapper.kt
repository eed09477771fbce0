/*
 * Turns a raw engine or service error string into a short Russian message for the user. The text
 * is trimmed and then tested against an ordered chain of case-insensitive substring checks, and
 * the first match picks the message. Unmatched text that looks like a bare code becomes the
 * generic retry message, and any other free text is returned unchanged.
 */
package ru.zalsarel.dragonvpn.core.vpn

object EngineErrorMapper {
    fun humanize(raw: String?): String {
        // Null and whitespace-only input both end up blank here, so they share the generic
        // message. Trimming also lets the regex fallback see codes that were padded with spaces.
        val value = raw?.trim().orEmpty()
        if (value.isBlank()) {
            return "Не удалось подключиться. Попробуйте другой сервер."
        }
        // Branch order matters because specific codes come before the broad words they contain.
        // For example, "agent_timeout" hits the first branch and never reaches the generic
        // "timeout" check further down. "sing_box_config_invalid" also contains "config_invalid",
        // and both lead to the same message.
        return when {
            value.contains("agent_timeout", ignoreCase = true) ->
                "Служба VPN в Windows не успела завершить запуск. Подождите немного и повторите подключение."
            value.contains("sing_box_missing", ignoreCase = true) ||
                value.contains("sing-box.exe is missing", ignoreCase = true) ||
                value.contains("sing-box.exe was not found", ignoreCase = true) ->
                "В установке отсутствует компонент VPN. Переустановите Dracon VPN, чтобы восстановить его."
            value.contains("sing_box_config_invalid", ignoreCase = true) ||
                value.contains("config_invalid", ignoreCase = true) ->
                "Конфигурация сервера не прошла проверку. Обновите список серверов и выберите другой сервер."
            value.contains("engine_start_failed", ignoreCase = true) ->
                "Служба Windows не смогла запустить VPN-движок. Откройте диагностику и повторите подключение после перезапуска службы."
            value.contains("regional_candidate_unavailable", ignoreCase = true) ->
                "Выбранный регион временно недоступен. Выберите другой сервер или повторите попытку через минуту."
            value.contains("pool_cycle_exhausted", ignoreCase = true) ->
                "Все серверы этого региона временно недоступны. Выберите другой регион."
            value.contains("traffic_validation_failed", ignoreCase = true) ->
                "Туннель запущен, но трафик не прошёл проверку. Dracon VPN попробует другой сервер."
            value.contains("service_destroyed", ignoreCase = true) ->
                "Системная служба VPN остановилась. Повторите подключение, служба восстановится автоматически."
            value.contains("bootstrap_unavailable", ignoreCase = true) ->
                "Не удалось получить список серверов. Проверьте интернет и повторите попытку."
            value.contains("egress_mismatch", ignoreCase = true) ->
                "Проверка внешнего адреса не совпала. Dracon VPN переподключит защищённый канал."
            value.contains("underlying_lost", ignoreCase = true) ->
                "Сеть изменилась или временно пропала. Dracon VPN восстановит соединение автоматически."
            value.contains("configure tun interface", ignoreCase = true) &&
                value.contains("access is denied", ignoreCase = true) ->
                "Службе VPN не удалось настроить системный туннель. Запустите установщик Dracon VPN и восстановите службу."
            // This is a looser form of the previous branch with the same text. "tun" is matched as
            // a substring anywhere, so any denied-access message containing those three letters
            // lands here.
            value.contains("access is denied", ignoreCase = true) &&
                value.contains("tun", ignoreCase = true) ->
                "Службе VPN не удалось настроить системный туннель. Запустите установщик Dracon VPN и восстановите службу."
            value.contains("connection refused", ignoreCase = true) ->
                "Сервер временно недоступен"
            // Any text containing "dns" anywhere, such as a lookup error, gets the
            // address-resolution message.
            value.contains("no such host", ignoreCase = true) ||
                value.contains("dns", ignoreCase = true) ->
                "Не удаётся определить адрес сервера"
            // This is checked before the timeout branch, so "TLS handshake timeout" yields the
            // secure-connection message rather than the slow-server one.
            value.contains("handshake", ignoreCase = true) ->
                "Не удалось безопасно установить соединение"
            value.contains("timeout", ignoreCase = true) ||
                value.contains("deadline exceeded", ignoreCase = true) ->
                "Сервер отвечает слишком долго"
            // For text that gets past this point, "quota_exceeded" matches the code pattern below
            // and becomes the generic message. "read: connection reset by peer" contains spaces,
            // so it is shown as is.
            value.contains("forbidden", ignoreCase = true) ||
                value.contains("unauthorized", ignoreCase = true) ->
                "Доступ к серверу отклонён"
            // Bare machine-style codes are replaced by the generic message
            value.matches(Regex("^[a-z0-9_.:-]+$", RegexOption.IGNORE_CASE)) ->
                "Не удалось подключиться. Попробуйте другой сервер."
            else -> value
        }
    }
}
