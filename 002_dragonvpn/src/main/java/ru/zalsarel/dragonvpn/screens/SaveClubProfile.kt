/*
 * Builds a profile update from the dashboard's current profile and the nickname's value at call
 * time, sends it through the API and returns the dashboard the call yields.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.runtime.MutableState
import ru.zalsarel.dragonvpn.client.ClubDashboardSnapshot
import ru.zalsarel.dragonvpn.client.toUpdate
import ru.zalsarel.dragonvpn.core.network.DragonApi

internal suspend fun saveClubProfile(
    api: DragonApi,
    dashboard: ClubDashboardSnapshot,
    nickname: MutableState<String>,
): ClubDashboardSnapshot {
    val update = toUpdate(dashboard.profile, nickname.value)
    return api.updateClubProfile(update)
}
