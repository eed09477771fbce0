package ru.zalsarel.dragonvpn.screens

import androidx.compose.runtime.MutableState
import ru.zalsarel.dragonvpn.client.LiveOpsPreferencesSnapshot
import ru.zalsarel.dragonvpn.core.network.DragonApi

/**
 * Only the enabled flag is sent. The whole snapshot returned by the API replaces the held
 * preferences, not just that flag.
 */
internal suspend fun applyLiveOpsPreferences(
    api: DragonApi,
    enabled: Boolean,
    preferences: MutableState<LiveOpsPreferencesSnapshot?>,
) {
    // Failures are ignored; the state only changes when the update succeeds.
    runCatching { api.updateLiveOpsPreferences(enabled) }
        .onSuccess { preferences.value = it }
}
