/*
 * A second suspend wrapper whose body matches refreshProfileFromRepository; both forward to
 * refreshProfile.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.runtime.MutableState
import ru.zalsarel.dragonvpn.domain.models.DashboardSnapshot
import ru.zalsarel.dragonvpn.domain.repositories.UserRepository

// Reloads the profile state from the repository.
internal suspend fun refreshProfileFromRepositoryAgain(
    userRepository: UserRepository,
    loading: MutableState<Boolean>,
    snapshot: MutableState<DashboardSnapshot>,
    error: MutableState<String?>,
) {
    // Because it only delegates, a change to refreshProfile alters both wrappers at once.
    refreshProfile(userRepository, loading, snapshot, error)
}
