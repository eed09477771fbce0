/*
 * Sends the enabled flag to updateLiveOpsPreferences and reports the result through callbacks
 * instead of returning it.
 */
package ru.zalsarel.dragonvpn.screens

import ru.zalsarel.dragonvpn.client.LiveOpsPreferencesSnapshot
import ru.zalsarel.dragonvpn.core.network.DragonApi

internal suspend fun updateLiveOpsPreferencesAndNotify(
    dragonApi: DragonApi,
    enabled: Boolean,
    onUpdated: (LiveOpsPreferencesSnapshot) -> Unit,
    onError: (Throwable) -> Unit,
) {
    // An exception from the API call is passed to onError rather than thrown.
    runCatching { dragonApi.updateLiveOpsPreferences(enabled) }
        .onSuccess(onUpdated)
        .onFailure(onError)
}
