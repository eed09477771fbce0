/*
 * Declares one suspend call returning the current DashboardSnapshot wrapped in Result.
 */
package ru.zalsarel.dragonvpn.domain.repositories

import ru.zalsarel.dragonvpn.domain.models.DashboardSnapshot

interface UserRepository {
    suspend fun me(): Result<DashboardSnapshot>
}
