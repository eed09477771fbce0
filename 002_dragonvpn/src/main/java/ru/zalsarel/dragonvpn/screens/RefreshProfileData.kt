/*
 * Reloads profile data by handing the repository and the caller's loading, snapshot and error
 * holders to refreshProfile.
 */
package ru.zalsarel.dragonvpn.screens

import ru.zalsarel.dragonvpn.domain.models.DashboardSnapshot
import ru.zalsarel.dragonvpn.domain.repositories.UserRepository

internal suspend fun refreshProfileData(
    userRepository: UserRepository,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    snapshot: androidx.compose.runtime.MutableState<DashboardSnapshot?>,
    error: androidx.compose.runtime.MutableState<String?>
) {
    // Arguments are passed by position, so their order must match refreshProfile's parameters.
    refreshProfile(userRepository, loading, snapshot, error)
}
