/*
 * Marks one inbox item as read through DragonApi and holds its id in busyId during the call. On
 * success it sets a notice and calls refresh with the shared state; on failure it stores only the
 * error message.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.runtime.MutableState
import ru.zalsarel.dragonvpn.client.LiveOpsInboxItemSnapshot
import ru.zalsarel.dragonvpn.client.LiveOpsSnapshot
import ru.zalsarel.dragonvpn.core.network.DragonApi

suspend fun liveOpsMarkRead(
    busyId: MutableState<String?>,
    item: LiveOpsInboxItemSnapshot,
    api: DragonApi,
    notice: MutableState<String?>,
    loading: MutableState<Boolean>,
    onUnreadChanged: (Int) -> Unit,
    snapshot: MutableState<LiveOpsSnapshot?>,
    error: MutableState<String?>,
    inbox: MutableState<List<LiveOpsInboxItemSnapshot>>,
    inboxError: MutableState<String?>,
) {
    busyId.value = item.id
    runCatching { api.readLiveOpsItem(item.id) }
        .onSuccess {
            notice.value = "Сообщение отмечено прочитанным."
            refresh(loading, api, onUnreadChanged, snapshot, error, inbox, inboxError)
        }
        .onFailure { error.value = it.message }
    // This line runs after a success or a caught failure, so the busy mark is dropped even when
    // the read call throws.
    busyId.value = null
}
