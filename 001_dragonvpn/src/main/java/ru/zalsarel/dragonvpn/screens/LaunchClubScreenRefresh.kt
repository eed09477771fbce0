package ru.zalsarel.dragonvpn.screens

import androidx.compose.runtime.MutableState

import ru.zalsarel.dragonvpn.client.ClubDashboardSnapshot
import ru.zalsarel.dragonvpn.client.LiveOpsInboxItemSnapshot
import ru.zalsarel.dragonvpn.client.LiveOpsPreferencesSnapshot
import ru.zalsarel.dragonvpn.client.LiveOpsSnapshot
import ru.zalsarel.dragonvpn.client.ReferralLeaderboardSnapshot
import ru.zalsarel.dragonvpn.core.network.DragonApi

/**
 * Forwards every state holder unchanged. The caller owns the states, and the refresh writes its
 * results into them.
 */
internal suspend fun launchClubScreenRefresh(
    loading: MutableState<Boolean>,
    dragonApi: DragonApi,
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
    liveOpsPreferences: MutableState<LiveOpsPreferencesSnapshot?>,
    liveOpsError: MutableState<Boolean>,
    inbox: MutableState<List<LiveOpsInboxItemSnapshot>>,
) {
    // Arguments are passed by position, so their order must match the parameter list of
    // refresh. Six are MutableState<String> and three are MutableState<Boolean>, so
    // swapping two of the same type would still compile but fill the wrong field.
    refresh(
        loading,
        dragonApi,
        club,
        nickname,
        avatarId,
        badgeId,
        frameId,
        levelFrameId,
        statusId,
        publicProfileEnabled,
        showInLeaderboard,
        error,
        leaderboardPeriod,
        leaderboard,
        onUnreadChanged,
        liveOps,
        liveOpsPreferences,
        liveOpsError,
        inbox,
    )
}
