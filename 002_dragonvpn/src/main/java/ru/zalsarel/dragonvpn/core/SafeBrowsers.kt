/*
 * Checks URLs before they are opened. isUrlAllowed accepts only https URLs whose parsed host
 * equals an allowlist entry or ends with a dot plus that entry. It returns false on blank input,
 * on a missing host or scheme, and on any parse exception. getDisplayHost extracts the host for
 * display and falls back to the raw string.
 */
package ru.zalsarel.dragonvpn.core

import java.net.URI
import java.util.Locale

/**
 * ЗАЩИТА ОТ PHISHING / OPEN REDIRECT.
 *
 * Принимаем ТОЛЬКО:
 *   - схема https (никаких http/javascript/data/file/mailto)
 *   - хост из ALLOWED_HOSTS или его поддомен
 */
object SafeBrowsers {
    private val ALLOWED_HOSTS = setOf(
        "api.vpn-service.example", // бэкенд
        "vpn-service.example",     // сайт
        "t.me",                    // Telegram
        "yookassa.ru",             // оплата РФ
        "yoomoney.ru",
        "checkoutamazon.com",
        "pay.stripe.com",
        "checkout.paypal.com",
    )

    fun isUrlAllowed(url: String): Boolean {
        if (url.isBlank()) return false
        return try {
            val uri = URI(url)
            val host = uri.host?.lowercase(Locale.ROOT) ?: return false
            val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return false
            if (scheme != "https") return false
            // The leading dot stops a host like evilt.me from matching t.me, while sub.t.me still
            // matches.
            ALLOWED_HOSTS.any { allowed ->
                host == allowed || host.endsWith(".$allowed")
            }
        } catch (e: Exception) {
            false
        }
    }

    fun getDisplayHost(url: String): String =
        try { URI(url).host ?: url } catch (e: Exception) { url }
}
