/*
 * Holds fixed support and legal link constants, and picks the subscription link to show from a
 * dashboard snapshot, falling back to the account portal.
 */
package ru.zalsarel.dragonvpn.core.support

import ru.zalsarel.dragonvpn.core.SafeBrowsers
import ru.zalsarel.dragonvpn.domain.models.DashboardSnapshot

object SupportCenter {
    const val SUPPORT_EMAIL = "support@vendor.example"
    const val SUPPORT_URL = "https://t.me/example_support_bot"
    const val PRIVACY_POLICY_URL = "https://vendor.example/privacy.html"
    const val TERMS_URL = "https://vendor.example/terms.html"
    const val ACCEPTABLE_USE_POLICY_URL = "https://vendor.example/aup.html"
    const val COOKIES_POLICY_URL = "https://vendor.example/cookies.html"
    const val LEGAL_INFO_URL = "https://vendor.example/legal.html"
    const val REFUND_POLICY_URL = "https://vendor.example/terms.html"
    const val ACCOUNT_PORTAL_URL = "https://vendor.example/login.php"
    const val HELP_URL = "https://vendor.example/#faq"

    /**
     * Returns the snapshot's subscription URL only when it is non-blank and
     * SafeBrowsers.isUrlAllowed accepts it; a null snapshot, vpn or URL also yields
     * ACCOUNT_PORTAL_URL.
     */
    fun resolveSubscriptionUrl(snapshot: DashboardSnapshot?): String {
        return snapshot?.vpn?.subscriptionUrl
            ?.takeIf { it.isNotBlank() && SafeBrowsers.isUrlAllowed(it) }
            ?: ACCOUNT_PORTAL_URL
    }
}
