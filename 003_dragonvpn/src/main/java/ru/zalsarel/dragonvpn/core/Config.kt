/*
 * Gathers compile-time settings: backend address, sign-in client ID, bot name, app name and
 * version, and support contact.
 */
package ru.zalsarel.dragonvpn.core

object Config {
    const val BACKEND_URL = "https://api.vpn-service.example"
    const val GOOGLE_DESKTOP_CLIENT_ID = "YOUR_GOOGLE_DESKTOP_CLIENT_ID.apps.googleusercontent.com"
    const val TELEGRAM_BOT_USERNAME = "example_vpn_bot"
    const val APP_NAME = "Dracon VPN"
    const val APP_VERSION = "1.0.6"
    const val SUPPORT_EMAIL = "support@vpn-service.example"
}
