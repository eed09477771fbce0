/*
 * Passes a club screen refresh on to the shared refresh routine with the caller's own MutableState
 * holders, so any value that routine assigns is seen by the screen that owns them.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.runtime.MutableState
import ru.zalsarel.dragonvpn.client.ClubDashboardSnapshot
import ru.zalsarel.dragonvpn.client.LiveOpsInboxItemSnapshot
import ru.zalsarel.dragonvpn.client.LiveOpsPreferencesSnapshot
import ru.zalsarel.dragonvpn.core.network.DragonApi

internal suspend fun refreshClubScreen(
    loading: MutableState<Boolean>,
    api: DragonApi,
    onUnreadChanged: (Int) -> Unit,
    club: MutableState<ClubDashboardSnapshot?>,
    nickname: MutableState<String>,
    inbox: MutableState<List<LiveOpsInboxItemSnapshot>>,
    preferences: MutableState<LiveOpsPreferencesSnapshot?>,
    error: MutableState<String?>,
) {
    // Arguments keep this function's parameter order, and nothing here catches exceptions.
    refresh(loading, api, onUnreadChanged, club, nickname, inbox, preferences, error)
}
