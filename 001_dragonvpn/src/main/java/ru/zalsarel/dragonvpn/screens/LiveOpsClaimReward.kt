/*
 * Claims one inbox item's reward through DragonApi and keeps the item busy while the call runs. On
 * success it sets a notice and calls refresh with the shared state; on failure it stores only the
 * error message.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.runtime.MutableState
import ru.zalsarel.dragonvpn.client.LiveOpsInboxItemSnapshot
import ru.zalsarel.dragonvpn.client.LiveOpsSnapshot
import ru.zalsarel.dragonvpn.core.network.DragonApi

suspend fun liveOpsClaimReward(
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
    runCatching { api.claimLiveOpsReward(item.id) }
        .onSuccess {
            notice.value = "Награда получена."
            refresh(loading, api, onUnreadChanged, snapshot, error, inbox, inboxError)
        }
        .onFailure { error.value = it.message }
    // This line runs after a success or a caught failure, so the busy mark is dropped even when
    // the claim call throws.
    busyId.value = null
}
