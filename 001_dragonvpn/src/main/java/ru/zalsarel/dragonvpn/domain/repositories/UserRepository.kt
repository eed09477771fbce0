/*
 * Declares user data loading. refresh defaults to calling me(), so overriding me changes both.
 */
package ru.zalsarel.dragonvpn.domain.repositories

import ru.zalsarel.dragonvpn.client.AccountSnapshot
import ru.zalsarel.dragonvpn.domain.models.DashboardSnapshot

interface UserRepository {
    suspend fun me(): Result<DashboardSnapshot>
    suspend fun refresh(): Result<DashboardSnapshot> = me()
    suspend fun clientSnapshot(): Result<AccountSnapshot>
}
