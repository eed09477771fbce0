/*
 * Relative API paths for account, club, support and live-ops calls; constants hold the fixed
 * paths, and functions insert ids or codes into the rest.
 */
package ru.zalsarel.dragonvpn.client

object ClientEndpoints {
    const val ACCOUNT_SNAPSHOT = "/v1/client/me"
    const val CLUB_ME = "/v1/club/me"
    fun clubVote() = "/v1/club/me/vote"
    fun clubAchievement(code: String) = "/v1/club/me/achievements/$code/claim"
    const val SUPPORT_TICKETS = "/v1/support/tickets"
    fun supportTicket(id: Long) = "/v1/support/tickets/$id"
    /**
     * The message and close paths build on supportTicket, so id 7 yields
     * /v1/support/tickets/7/messages.
     */
    fun supportMessages(id: Long) = "${supportTicket(id)}/messages"
    fun supportClose(id: Long) = "${supportTicket(id)}/close"
    const val LIVEOPS_SNAPSHOT = "/v1/liveops/snapshot"
    const val LIVEOPS_INBOX = "/v1/liveops/inbox"
    const val LIVEOPS_PREFERENCES = "/v1/liveops/notification-preferences"
    fun liveOpsRead(id: String) = "/v1/liveops/inbox/$id/read"
    fun liveOpsClaim(id: String) = "/v1/liveops/rewards/$id/claim"
}
