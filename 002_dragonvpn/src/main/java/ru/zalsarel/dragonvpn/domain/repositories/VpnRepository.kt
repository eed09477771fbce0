/*
 * Fetches the VPN account and its VLESS link string, and reads or activates the trial.
 * activateTrial returns the resulting TrialStatus.
 */
package ru.zalsarel.dragonvpn.domain.repositories

import ru.zalsarel.dragonvpn.domain.models.TrialStatus
import ru.zalsarel.dragonvpn.domain.models.VpnAccount

interface VpnRepository {
    suspend fun vpnAccount(): Result<VpnAccount>

    suspend fun vlessLink(): Result<String>

    suspend fun trialStatus(): Result<TrialStatus>

    suspend fun activateTrial(): Result<TrialStatus>
}
