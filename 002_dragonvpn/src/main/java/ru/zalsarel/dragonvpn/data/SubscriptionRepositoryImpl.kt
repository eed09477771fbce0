/*
 * Loads subscription plans from the API behind an in-memory cache guarded by a mutex, and creates
 * payments that return a checkout URL. Both operations convert thrown exceptions into
 * Result.failure instead of propagating them.
 */
package ru.zalsarel.dragonvpn.data

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import ru.zalsarel.dragonvpn.core.network.DragonApi
import ru.zalsarel.dragonvpn.domain.models.Plan
import ru.zalsarel.dragonvpn.domain.repositories.SubscriptionRepository

class SubscriptionRepositoryImpl(
    private val api: DragonApi,
) : SubscriptionRepository {
    private val plansMutex = Mutex()
    private var cachedPlans: List<Plan> = emptyList()
    private var lastPlansRefreshAt = 0L

    override suspend fun plans(): Result<List<Plan>> {
        // This fast path skips the lock while the cache is fresh. An empty list counts as
        // uncached, so an API that returns no plans is queried on every call.
        if (cachedPlans.isNotEmpty() && System.currentTimeMillis() - lastPlansRefreshAt < PLANS_CACHE_TTL_MS) {
            return Result.success(cachedPlans)
        }
        return plansMutex.withLock {
            // Another caller may have refreshed the cache while we waited for the lock
            if (cachedPlans.isNotEmpty() && System.currentTimeMillis() - lastPlansRefreshAt < PLANS_CACHE_TTL_MS) {
                return@withLock Result.success(cachedPlans)
            }
            try {
                Result.success(
                    api.plans().plans.map { it.toDomain() }.also { plans ->
                        cachedPlans = plans
                        // The cache and timestamp change only after a successful fetch. On failure
                        // the older plans stay cached, but this call still returns the failure.
                        lastPlansRefreshAt = System.currentTimeMillis()
                    }
                )
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    /**
     * Payments are never cached, so each call makes a new API request.
     */
    override suspend fun createPayment(planCode: String): Result<String> = try {
        Result.success(api.createPayment(planCode).checkoutUrl)
    } catch (e: Exception) {
        Result.failure(e)
    }

}
