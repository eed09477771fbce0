/*
 * Serves the account dashboard from an in-memory cache that stays valid for 20 seconds, fetching
 * from the API under a mutex once it is stale. refresh forces the next fetch, and seed fills the
 * cache from a snapshot the caller already has. API errors are returned as Result.failure instead
 * of thrown.
 */
package ru.zalsarel.dragonvpn.data

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.zalsarel.dragonvpn.client.AccountSnapshot
import ru.zalsarel.dragonvpn.core.network.DragonApi
import ru.zalsarel.dragonvpn.domain.models.DashboardSnapshot
import ru.zalsarel.dragonvpn.domain.repositories.UserRepository

class UserRepositoryImpl(
    private val api: DragonApi,
) : UserRepository {
    private val refreshMutex = Mutex()
    private var cachedDashboard: DashboardSnapshot? = null
    private var lastRefreshAt: Long = 0L

    override suspend fun me(): Result<DashboardSnapshot> {
        val cached = cachedDashboard
        // Lock-free fast path: if the cache was set at t=0, a call at t=19999 ms returns it, while
        // one at t=20000 goes on to the lock.
        if (cached != null && System.currentTimeMillis() - lastRefreshAt < DASHBOARD_CACHE_TTL_MS) {
            return Result.success(cached)
        }

        return refreshMutex.withLock {
            // Another caller may have refreshed the cache while we waited for the lock
            val latestCached = cachedDashboard
            if (latestCached != null && System.currentTimeMillis() - lastRefreshAt < DASHBOARD_CACHE_TTL_MS) {
                return Result.success(latestCached)
            }

            try {
                val fresh = api.me().toDomain()
                cachedDashboard = fresh
                // The timestamp is set only on success, so after a failure the next call tries
                // again.
                lastRefreshAt = System.currentTimeMillis()
                Result.success(fresh)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    /**
     * Skips the cache, so a reload after an account change shows the server's state.
     */
    override suspend fun refresh(): Result<DashboardSnapshot> {
        // With the timestamp at zero, the current time minus zero exceeds the TTL, so both age
        // checks in me() fail and it fetches.
        lastRefreshAt = 0L
        return me()
    }

    override suspend fun clientSnapshot(): Result<AccountSnapshot> = try {
        Result.success(api.clientSnapshot())
    } catch (e: Exception) {
        Result.failure(e)
    }

    fun seed(snapshot: DashboardSnapshot?) {
        // A null snapshot leaves the current cache and timestamp unchanged.
        if (snapshot == null) return
        cachedDashboard = snapshot
        lastRefreshAt = System.currentTimeMillis()
    }

    private companion object {
        const val DASHBOARD_CACHE_TTL_MS = 20_000L
    }
}
