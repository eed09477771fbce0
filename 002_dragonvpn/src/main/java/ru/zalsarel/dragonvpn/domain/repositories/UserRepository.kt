/*
 * Reads the current account two ways: as a DashboardSnapshot via me(), or as an AccountSnapshot.
 */
package ru.zalsarel.dragonvpn.domain.repositories

import ru.zalsarel.dragonvpn.client.AccountSnapshot
import ru.zalsarel.dragonvpn.domain.models.DashboardSnapshot

interface UserRepository {
    suspend fun me(): Result<DashboardSnapshot>

    suspend fun clientSnapshot(): Result<AccountSnapshot>
}
