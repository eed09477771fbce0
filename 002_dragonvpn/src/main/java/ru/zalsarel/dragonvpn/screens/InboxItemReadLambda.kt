/*
 * Marks one inbox item read on the server and merges the returned item into the shared inbox state
 * by matching id.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.runtime.MutableState

import ru.zalsarel.dragonvpn.client.LiveOpsInboxItemSnapshot
import ru.zalsarel.dragonvpn.core.network.DragonApi

private suspend fun readInboxItem(
    api: DragonApi,
    item: LiveOpsInboxItemSnapshot,
    onUnreadChanged: (Int) -> Unit,
    inbox: MutableState<List<LiveOpsInboxItemSnapshot>>
) {
    // runCatching catches any failure and ignores it, so the inbox and unread count stay as they
    // were.
    api.runCatching { readLiveOpsItem(item.id) }.onSuccess { updated ->
        // Swap in the updated item, then report how many remain unread
        inbox.value = inbox.value.map { current ->
            if (current.id == updated.id) updated else current
        }
        onUnreadChanged(inbox.value.count { it.state == "unread" })
    }
}
