/*
 * Serves subscription plans from an in-memory cache that stays valid for five minutes after a
 * successful fetch, and passes payment creation straight to the API. Cache misses are serialized
 * by a mutex so one fetch runs at a time, and errors come back as Result.failure instead of being
 * thrown.
 */
package ru.zalsarel.dragonvpn.data

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.zalsarel.dragonvpn.core.network.DragonApi
import ru.zalsarel.dragonvpn.domain.models.Plan
import ru.zalsarel.dragonvpn.domain.repositories.SubscriptionRepository

class SubscriptionRepositoryImpl(private val api: DragonApi) : SubscriptionRepository {

    private val plansMutex = Mutex()
    private var cachedPlans: List<Plan> = emptyList()
    private var lastPlansRefreshAt: Long = 0

    override suspend fun plans(): Result<List<Plan>> {
        val cached = cachedPlans
        // 300_000 ms is five minutes; an empty list never counts as a hit, so if the server
        // returns no plans, every call fetches again.
        if (cached.isNotEmpty() && System.currentTimeMillis() - lastPlansRefreshAt < 300_000) {
            return Result.success(cached)
        }
        return plansMutex.withLock {
            // Another caller may have refreshed the cache while we waited for the lock
            val lockedCache = cachedPlans
            if (lockedCache.isNotEmpty() && System.currentTimeMillis() - lastPlansRefreshAt < 300_000) {
                return@withLock Result.success(lockedCache)
            }
            try {
                val fresh = api.plans().plans.map { it.toDomain() }
                cachedPlans = fresh
                lastPlansRefreshAt = System.currentTimeMillis()
                Result.success(fresh)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    override suspend fun createPayment(planCode: String): Result<String> = try {
        Result.success(api.createPayment(planCode).checkoutUrl)
    } catch (e: Exception) {
        Result.failure(e)
    }
}
