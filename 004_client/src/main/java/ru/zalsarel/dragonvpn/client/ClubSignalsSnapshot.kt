/*
 * Holds one subscription flag and eight integer counters, which are read from or written to JSON
 * through kotlinx.serialization.
 */
package ru.zalsarel.dragonvpn.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ClubSignalsSnapshot(
    @SerialName("has_active_subscription") val hasActiveSubscription: Boolean = false,
    @SerialName("successful_connections") val successfulConnections: Int = 0,
    @SerialName("feedback_reports") val feedbackReports: Int = 0,
    @SerialName("invited_friends") val invitedFriends: Int = 0,
    @SerialName("paid_referrals") val paidReferrals: Int = 0,
    @SerialName("votes_count") val votesCount: Int = 0,
    @SerialName("manual_rewards") val manualRewards: Int = 0,
    @SerialName("useful_feedback_count") val usefulFeedbackCount: Int = 0,
    @SerialName("confirmed_bug_reports") val confirmedBugReports: Int = 0,
)
