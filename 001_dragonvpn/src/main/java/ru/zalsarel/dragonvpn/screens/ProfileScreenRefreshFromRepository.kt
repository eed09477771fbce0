/*
 * Suspend wrapper that adds no logic of its own: it hands the repository and the three Compose
 * state holders straight to refreshProfile.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.runtime.MutableState
import ru.zalsarel.dragonvpn.domain.models.DashboardSnapshot
import ru.zalsarel.dragonvpn.domain.repositories.UserRepository

// Reloads the profile state from the repository.
internal suspend fun refreshProfileFromRepository(
    userRepository: UserRepository,
    loading: MutableState<Boolean>,
    snapshot: MutableState<DashboardSnapshot>,
    error: MutableState<String?>,
) {
    // The arguments pass through unchanged and in order, so any updates to loading, snapshot or
    // error come from refreshProfile.
    refreshProfile(userRepository, loading, snapshot, error)
}
