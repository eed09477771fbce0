/*
 * Marks one inbox item as read on the server, swaps the returned copy into the local inbox list
 * and reports a fresh unread count. The busy flag keeps calls from overlapping.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.runtime.MutableState
import ru.zalsarel.dragonvpn.client.LiveOpsInboxItemSnapshot
import ru.zalsarel.dragonvpn.core.network.DragonApi

internal suspend fun refreshInboxItem(
    busy: MutableState<Boolean>,
    api: DragonApi,
    id: String,
    inbox: MutableState<List<LiveOpsInboxItemSnapshot>>,
    onUnreadChanged: (Int) -> Unit,
    error: MutableState<String?>,
) {
    // Ignore the request while another one is still running.
    if (busy.value) return
    busy.value = true
    runCatching { api.readLiveOpsItem(id) }
        .onSuccess { updated ->
            inbox.value = inbox.value.map { if (it.id == id) updated ?: it else it }
            // A failed snapshot fetch is swallowed here. The unread callback is skipped, but the
            // read still counts as a success and error is cleared.
            runCatching { api.liveOpsSnapshot() }.onSuccess { onUnreadChanged(it.unreadCount) }
            error.value = null
        }
        .onFailure { error.value = it.clubErrorMessage() }
    // busy is reset after either outcome, so a later call can run.
    busy.value = false
}
