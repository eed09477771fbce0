package ru.zalsarel.dragonvpn.core

/**
 * Настройки приложения.
 */
object Config {
    // Production backend.
    const val BACKEND_URL: String = "https://api.vpn-service.example"

    // Google OAuth Client ID для настольного приложения.
    const val GOOGLE_DESKTOP_CLIENT_ID: String = "YOUR_GOOGLE_DESKTOP_CLIENT_ID"

    // Имя бота в Telegram (без @).
    const val TELEGRAM_BOT_USERNAME: String = "example_vpn_bot"

    /**
     * Const values are inlined into callers at compile time, so changing them takes a rebuild of
     * every module that reads them.
     */
    const val APP_NAME: String = "Dracon VPN"
    const val APP_VERSION: String = "1.0.9"

    // Email поддержки
    const val SUPPORT_EMAIL: String = "support@vpn-service.example"
}
