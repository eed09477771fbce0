/*
 * Runs the first load of the live-ops screen by passing every state holder and the unread callback
 * to refresh unchanged, so the first load and later refreshes follow one path.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.runtime.MutableState
import ru.zalsarel.dragonvpn.client.LiveOpsInboxItemSnapshot
import ru.zalsarel.dragonvpn.client.LiveOpsSnapshot
import ru.zalsarel.dragonvpn.core.network.DragonApi

suspend fun liveOpsInitialLoad(
    loading: MutableState<Boolean>,
    api: DragonApi,
    onUnreadChanged: (Int) -> Unit,
    snapshot: MutableState<LiveOpsSnapshot?>,
    error: MutableState<String?>,
    inbox: MutableState<List<LiveOpsInboxItemSnapshot>>,
    inboxError: MutableState<String?>,
) = refresh(loading, api, onUnreadChanged, snapshot, error, inbox, inboxError)
