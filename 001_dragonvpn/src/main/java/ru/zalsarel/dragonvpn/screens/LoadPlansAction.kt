/*
 * Gives the screen a suspend entry point for loading the plan catalog, passing the repository and
 * the loading, plans and error state holders to loadPlans.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.runtime.MutableState
import ru.zalsarel.dragonvpn.domain.models.Plan
import ru.zalsarel.dragonvpn.domain.repositories.SubscriptionRepository

/** Loads the plan catalog into state. */
internal suspend fun loadPlansAction(
    subscriptionRepository: SubscriptionRepository,
    loading: MutableState<Boolean>,
    plans: MutableState<List<Plan>>,
    error: MutableState<String?>,
) {
    // No logic of its own; every state change comes from loadPlans.
    loadPlans(subscriptionRepository, loading, plans, error)
}
