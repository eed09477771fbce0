/*
 * Activates a trial via the repository; only when that succeeds does it clear trial eligibility,
 * then call onRefresh.
 */
package ru.zalsarel.dragonvpn.screens

import ru.zalsarel.dragonvpn.domain.repositories.VpnRepository

internal suspend fun activateTrial(
    vpnRepository: VpnRepository,
    onRefresh: () -> Unit,
    trialEligible: androidx.compose.runtime.MutableState<Boolean>
) {
    vpnRepository.activateTrial().onSuccess {
        trialEligible.value = false
        onRefresh()
    }
}
