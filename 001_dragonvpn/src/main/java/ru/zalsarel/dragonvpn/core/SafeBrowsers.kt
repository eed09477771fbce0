package ru.zalsarel.dragonvpn.core

import java.net.URI

/**
 * Белый список хостов, которые разрешено открывать.
 * Использовать [isUrlAllowed] перед отображением URL.
 */
object SafeBrowsers {

    /** Хосты-точно. Входят также поддомены (например, "t.me" → "foo.t.me"). */
    private val ALLOWED_HOSTS = setOf(
        "api.vendor.example",
        "vendor.example",
        "t.me",
        "accounts.google.com",
        "yookassa.ru",
        "yoomoney.ru",
        "checkoutamazon.com",
        "pay.stripe.com",
        "checkout.paypal.com",
    )

    /**
     * Платёжные хосты. Проверяются СТРОГО — только точное совпадение host'а,
     * поддомены не принимаются.
     */
    private val PAYMENT_EXACT_HOSTS = setOf(
        "heleket.com",
        "api.heleket.com",
        "dash.heleket.com",
        "pay.heleket.com",
        "app.heleket.com",
        "new-pay.heleket.com",
        "platega.io",
        "app.platega.io",
        "pay.platega.io",
    )

    /**
     * Проверяет, что URL имеет https-схему, не содержит userinfo и host в whitelist'е.
     * Любые не-HTTPS URL — false.
     */
    fun isUrlAllowed(url: String): Boolean {
        if (url.isBlank()) return false
        return try {
            // Malformed input throws URISyntaxException, which the catch turns into false.
            val uri = URI(url)
            // Relative or opaque URIs such as mailto: have no host and are rejected.
            val host = uri.host?.lowercase() ?: return false
            if (uri.scheme?.lowercase() != "https") return false
            // URL с userinfo (https://allowed.host@evil) не пропускаем
            if (uri.userInfo != null) return false
            // Платёжные хосты — только точное совпадение (без поддоменного матча)
            if (host in PAYMENT_EXACT_HOSTS) return true
            // The leading dot blocks lookalikes: "evilt.me" fails, "a.t.me" passes.
            ALLOWED_HOSTS.any { allowed -> host == allowed || host.endsWith(".$allowed") }
        } catch (_: Exception) {
            false
        }
    }

    /** Возвращает host, если его удалось разобрать, иначе исходный url. */
    fun getDisplayHost(url: String): String = try {
        // Hostless URIs display the original string unchanged.
        URI(url).host ?: url
    } catch (_: Exception) {
        url
    }
}
