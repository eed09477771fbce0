/*
 * Claims a live-ops reward through the API. On success it passes every club screen state holder to
 * refreshClub, so loading, dashboard, nickname, inbox, preferences and error can all be refilled
 * together.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.runtime.MutableState

import ru.zalsarel.dragonvpn.client.ClubDashboardSnapshot
import ru.zalsarel.dragonvpn.client.LiveOpsInboxItemSnapshot
import ru.zalsarel.dragonvpn.client.LiveOpsPreferencesSnapshot
import ru.zalsarel.dragonvpn.client.LiveOpsRewardSnapshot
import ru.zalsarel.dragonvpn.core.network.DragonApi

/**
 * On failure, error takes the exception's message, or the exception's toString when the message is
 * null.
 */
private suspend fun claimReward(
    api: DragonApi,
    reward: LiveOpsRewardSnapshot,
    loading: MutableState<Boolean>,
    onUnreadChanged: (Int) -> Unit,
    club: MutableState<ClubDashboardSnapshot>,
    nickname: MutableState<String>,
    inbox: MutableState<List<LiveOpsInboxItemSnapshot>>,
    preferences: MutableState<LiveOpsPreferencesSnapshot>,
    error: MutableState<String?>
) {
    // A failed claim sets error. On success, all club state is
    // reloaded from the server rather than patched locally.
    api.runCatching { claimLiveOpsReward(reward.id) }.onSuccess { receipt ->
        refreshClub(loading, api, onUnreadChanged, club, nickname, inbox, preferences, error)
    }.onFailure { error.value = it.message ?: it.toString() }
}
