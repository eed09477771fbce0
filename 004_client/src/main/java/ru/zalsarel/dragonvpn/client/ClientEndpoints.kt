/*
 * Holds the fixed API paths the client calls and builds paths that carry an identifier. Every
 * String identifier passes through encodePathSegment, so it lands in a single percent-encoded path
 * segment, while numeric ticket ids are inserted as decimal text. The support message and close
 * paths are built on supportTicket, so all three share one prefix. The no-argument functions
 * return either a literal path or the matching constant.
 */
package ru.zalsarel.dragonvpn.client

// Percent escapes use uppercase hexadecimal digits.
private const val HEX_DIGITS = "0123456789ABCDEF"

/**
 * Client-facing API endpoints.
 */
object ClientEndpoints {
    const val AUTH_KEY = "/v1/mobile/auth/key"
    const val AUTH_PASSWORD_RESET_START = "/v1/auth/email/start"
    const val SUBSCRIPTION_KEYS_CLAIM = "/v1/subscription-keys/claim"

    const val KEY_CABINET = "/v1/mobile/key-cabinet"
    const val ACCOUNT_MERGE_STATUS = "/v1/account-merge/status"
    const val ACCOUNT_MERGE_EXECUTE = "/v1/account-merge/execute"
    const val ACCOUNT_MERGE_CANCEL = "/v1/account-merge/cancel"
    const val AUTH_DELETE = "/v1/mobile/auth/delete"
    const val SUBSCRIPTION_CURRENT = "/v1/mobile/subscriptions/current"
    const val SUBSCRIPTION_RENEW = "/v1/mobile/subscriptions/renew"
    const val PAYMENTS_HISTORY = "/v1/mobile/payments/history"
    const val VPN_SUBSCRIPTION_LINK = "/v1/mobile/vpn/subscription-link"
    const val VPN_QR = "/v1/mobile/vpn/qr"
    const val VPN_INSTRUCTIONS = "/v1/mobile/vpn/instructions"
    const val VPN_EGRESS_DIAGNOSTICS = "/v1/mobile/vpn/diagnostics/egress"

    const val REFERRALS_ME = "/v1/referrals/me"
    const val REFERRALS_CLAIM_CODE = "/v1/referrals/claim-code"
    const val CLUB_ADMIN_STATUS = "/v1/club/me/admin-status"
    const val SUPPORT_REPAIR = "/v1/support/repair"

    const val ACCOUNT_SNAPSHOT = "/v1/client/me"
    const val CLUB_ME = "/v1/club/me"
    const val REFERRAL_LEADERBOARD = "/v1/referrals/leaderboard"
    const val LIVEOPS_SNAPSHOT = "/v1/liveops/snapshot"
    const val SUPPORT_TICKETS = "/v1/support/tickets"
    const val LIVEOPS_INBOX = "/v1/liveops/inbox"
    const val LIVEOPS_PREFERENCES = "/v1/liveops/notification-preferences"

    fun clubVote(): String = "/v1/club/me/vote"

    fun clubAchievement(code: String): String =
        "/v1/club/me/achievements/${encodePathSegment(code)}/claim"

    /**
     * A Long needs no escaping, so id 42 yields /v1/support/tickets/42.
     */
    fun supportTicket(id: Long): String = "/v1/support/tickets/$id"

    fun supportMessages(id: Long): String = "${supportTicket(id)}/messages"

    fun supportClose(id: Long): String = "${supportTicket(id)}/close"

    fun liveOpsRead(id: String): String =
        "/v1/liveops/inbox/${encodePathSegment(id)}/read"

    fun liveOpsClaim(id: String): String =
        "/v1/liveops/rewards/${encodePathSegment(id)}/claim"

    fun payment(id: String): String =
        "/v1/mobile/payments/${encodePathSegment(id)}"

    fun refreshOrder(id: String): String =
        "/v1/orders/${encodePathSegment(id)}/refresh"

    fun accountMergeExecute(): String = ACCOUNT_MERGE_EXECUTE

    fun subscriptionKeyClaim(): String = SUBSCRIPTION_KEYS_CLAIM

    fun authKey(): String = AUTH_KEY

    // Percent-encodes every UTF-8 byte outside the unreserved path set.
    private fun encodePathSegment(value: String): String = buildString {
        // Encoding UTF-8 bytes rather than chars turns a multi-byte character such as é into two
        // escapes, %C3%A9.
        value.encodeToByteArray().forEach { byte ->
            val unsignedByte = byte.toInt() and 0xff
            if (unsignedByte.isUnreservedPathByte()) {
                append(unsignedByte.toChar())
            } else {
                append('%')
                // The high nibble comes first: 195 shr 4 is 12, which gives C, and 195 and 0x0f is
                // 3, which gives 3.
                append(HEX_DIGITS[unsignedByte shr 4])
                append(HEX_DIGITS[unsignedByte and 0x0f])
            }
        }
    }

    /**
     * Only ASCII letters, digits and - . _ ~ pass through unchanged, so a '/' inside an id becomes
     * %2F and cannot add an extra path segment.
     */
    private fun Int.isUnreservedPathByte(): Boolean =
        this in 'a'.code..'z'.code ||
            this in 'A'.code..'Z'.code ||
            this in '0'.code..'9'.code ||
            this == '-'.code || this == '.'.code ||
            this == '_'.code || this == '~'.code
}
