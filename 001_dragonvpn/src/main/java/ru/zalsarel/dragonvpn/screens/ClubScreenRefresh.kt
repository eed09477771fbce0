package ru.zalsarel.dragonvpn.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.zalsarel.dragonvpn.client.ClubDashboardSnapshot
import ru.zalsarel.dragonvpn.client.LiveOpsInboxItemSnapshot
import ru.zalsarel.dragonvpn.client.LiveOpsPreferencesSnapshot
import ru.zalsarel.dragonvpn.client.LiveOpsSnapshot
import ru.zalsarel.dragonvpn.client.ReferralLeaderboardSnapshot
import ru.zalsarel.dragonvpn.core.network.DragonApi

// Coroutine body that reloads all club screen state through the screen's refresh.
internal fun clubScreenRefreshTask(
    loading: MutableState<Boolean>,
    api: DragonApi,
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
): suspend CoroutineScope.() -> Unit = {
    refresh(
        loading,
        api,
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
        preferences,
        liveOpsError,
        inbox,
    )
}
