/*
 * Holds fixed support, legal and account links, and picks which subscription link to show from a
 * dashboard snapshot.
 */
package ru.zalsarel.dragonvpn.core.support

import ru.zalsarel.dragonvpn.core.SafeBrowsers
import ru.zalsarel.dragonvpn.domain.models.DashboardSnapshot

object SupportCenter {
    const val SUPPORT_EMAIL = "support@vendor.example"
    const val SUPPORT_URL = "https://t.me/example_help_bot"
    const val PRIVACY_POLICY_URL = "https://vendor.example/privacy"
    const val TERMS_URL = "https://vendor.example/terms"
    const val ACCEPTABLE_USE_POLICY_URL = "https://vendor.example/aup"
    const val COOKIES_POLICY_URL = "https://vendor.example/cookies"
    const val LEGAL_INFO_URL = "https://vendor.example/legal"
    const val REFUND_POLICY_URL = "https://vendor.example/terms"
    const val ACCOUNT_PORTAL_URL = "https://vendor.example/cabinet.php"
    const val HELP_URL = "https://vendor.example/#faq"

    /**
     * Returns the snapshot's subscription URL only when it is non-blank and passes
     * SafeBrowsers.isUrlAllowed. A null snapshot, a null vpn, or a blank or rejected URL all yield
     * ACCOUNT_PORTAL_URL.
     */
    fun resolveSubscriptionUrl(snapshot: DashboardSnapshot?): String {
        val candidate = snapshot?.vpn?.subscriptionUrl
        return if (candidate.isNullOrBlank() || !SafeBrowsers.isUrlAllowed(candidate)) ACCOUNT_PORTAL_URL else candidate
    }
}
