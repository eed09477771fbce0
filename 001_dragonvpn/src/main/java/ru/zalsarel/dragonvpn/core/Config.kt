/*
 * Holds the compile-time constants for the backend, Google desktop sign-in, the Telegram bot, the
 * app's name and version, and support contact.
 */
package ru.zalsarel.dragonvpn.core

object Config {
    const val BACKEND_URL = "https://api.vendor.example"
    const val GOOGLE_DESKTOP_CLIENT_ID = "YOUR_GOOGLE_DESKTOP_CLIENT_ID"
    const val TELEGRAM_BOT_USERNAME = "example_vpn_bot"
    const val APP_NAME = "Example VPN"
    const val APP_VERSION = "1.0.35"
    const val SUPPORT_EMAIL = "support@vendor.example"
}
