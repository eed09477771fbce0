/*
 * Claims a live-ops reward by id and, only when that server call succeeds, posts a notice and
 * reloads the screen's state through refresh, passing on every state holder it received. A failed
 * claim only sets error.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.runtime.MutableState
import ru.zalsarel.dragonvpn.client.ClubDashboardSnapshot
import ru.zalsarel.dragonvpn.client.LiveOpsInboxItemSnapshot
import ru.zalsarel.dragonvpn.client.LiveOpsPreferencesSnapshot
import ru.zalsarel.dragonvpn.client.LiveOpsSnapshot
import ru.zalsarel.dragonvpn.client.ReferralLeaderboardSnapshot
import ru.zalsarel.dragonvpn.core.network.DragonApi

internal suspend fun claimRewardAndRefresh(
    api: DragonApi,
    id: String,
    notice: MutableState<String?>,
    loading: MutableState<Boolean>,
    club: MutableState<ClubDashboardSnapshot?>,
    nickname: MutableState<String>,
    avatarId: MutableState<String>,
    badgeId: MutableState<String>,
    frameId: MutableState<String>,
    levelFrameId: MutableState<String>,
    statusId: MutableState<String>,
    publicProfileEnabled: MutableState<Boolean>,
    showInLeaderboard: MutableState<Boolean>,
    error: MutableState<String?>,
    leaderboardPeriod: MutableState<String>,
    leaderboard: MutableState<ReferralLeaderboardSnapshot?>,
    onUnreadChanged: (Int) -> Unit,
    liveOps: MutableState<LiveOpsSnapshot?>,
    preferences: MutableState<LiveOpsPreferencesSnapshot?>,
    liveOpsError: MutableState<Boolean>,
    inbox: MutableState<List<LiveOpsInboxItemSnapshot>>,
) {
    // Only the claim itself is wrapped. On failure, error gets the clubErrorMessage text and
    // nothing else changes, so notice and the other state keep their earlier values.
    runCatching { api.claimLiveOpsReward(id) }
        .onSuccess {
            notice.value = "Награда получена."
            // refresh runs inside onSuccess, outside the runCatching, so anything it throws goes
            // to the caller rather than into error. notice is set first so it is already in place
            // during the reload.
            refresh(
                loading, api, club, nickname, avatarId, badgeId, frameId, levelFrameId, statusId, publicProfileEnabled,
                showInLeaderboard, error, leaderboardPeriod, leaderboard, onUnreadChanged, liveOps, preferences,
                liveOpsError, inbox,
            )
        }
        .onFailure { error.value = it.clubErrorMessage() }
}
