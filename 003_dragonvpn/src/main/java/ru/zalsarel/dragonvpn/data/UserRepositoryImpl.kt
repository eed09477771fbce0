/*
 * Caches the user's dashboard snapshot in memory for twenty seconds and fetches it again through
 * the API once it is stale. Lookups check the cache without locking first, and misses queue on a
 * mutex so concurrent callers share one fetch. seed preloads the cache directly.
 */
package ru.zalsarel.dragonvpn.data

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.zalsarel.dragonvpn.core.network.DragonApi
import ru.zalsarel.dragonvpn.domain.models.DashboardSnapshot
import ru.zalsarel.dragonvpn.domain.repositories.UserRepository

class UserRepositoryImpl(private val api: DragonApi) : UserRepository {

    private val refreshMutex = Mutex()
    private var cachedDashboard: DashboardSnapshot? = null
    private var lastRefreshAt: Long = 0

    override suspend fun me(): Result<DashboardSnapshot> {
        val cached = cachedDashboard
        if (cached != null && System.currentTimeMillis() - lastRefreshAt < 20_000) {
            return Result.success(cached)
        }
        return refreshMutex.withLock {
            // Another caller may have refreshed the cache while we waited for the lock
            val lockedCache = cachedDashboard
            if (lockedCache != null && System.currentTimeMillis() - lastRefreshAt < 20_000) {
                return@withLock Result.success(lockedCache)
            }
            try {
                val fresh = api.me().toDomain()
                cachedDashboard = fresh
                lastRefreshAt = System.currentTimeMillis()
                Result.success(fresh)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    /**
     * A null snapshot is ignored and any existing cache is kept; otherwise me() returns this
     * snapshot for the next 20,000 ms without a network call.
     */
    fun seed(snapshot: DashboardSnapshot?) {
        if (snapshot == null) return
        cachedDashboard = snapshot
        lastRefreshAt = System.currentTimeMillis()
    }
}
