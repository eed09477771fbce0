/*
 * Wraps each remote API call in a Result, turning any thrown exception into a failure, and keeps
 * the trial status in memory for up to a minute. trialStatus first checks the cache without
 * locking, then takes a mutex and rechecks before calling the network, so callers queued behind a
 * refresh reuse its result. activateTrial writes the cache directly, so a trialStatus call within
 * the TTL returns the activated status without a request.
 */
package ru.zalsarel.dragonvpn.data

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.zalsarel.dragonvpn.core.network.DragonApi
import ru.zalsarel.dragonvpn.domain.models.TrialStatus
import ru.zalsarel.dragonvpn.domain.models.VpnAccount
import ru.zalsarel.dragonvpn.domain.repositories.VpnRepository

class VpnRepositoryImpl(
    private val api: DragonApi
) : VpnRepository {

    private val trialCacheMutex = Mutex()

    private var cachedTrialStatus: TrialStatus? = null
    private var lastTrialRefreshAt: Long = 0L

    override suspend fun vpnAccount(): Result<VpnAccount> = try {
        Result.success(api.vpnAccount().toDomain())
    } catch (e: Exception) {
        Result.failure(e)
    }

    override suspend fun vlessLink(): Result<String> = try {
        // A missing vless URL becomes an empty string and is reported as success, not failure.
        Result.success(api.vlessLink().vlessUrl.orEmpty())
    } catch (e: Exception) {
        Result.failure(e)
    }

    override suspend fun trialStatus(): Result<TrialStatus> {
        val cached = cachedTrialStatus
        val now = System.currentTimeMillis()

        // Example: after a refresh at t=0, a call at 59,999 ms returns the cache, while one at
        // 60,000 ms refreshes.
        if (
            cached != null &&
            now - lastTrialRefreshAt < TRIAL_CACHE_TTL_MS
        ) {
            return Result.success(cached)
        }

        return trialCacheMutex.withLock {
            // Another caller may have refreshed the cache while we waited for the lock
            val recheck = cachedTrialStatus
            val recheckNow = System.currentTimeMillis()

            if (
                recheck != null &&
                recheckNow - lastTrialRefreshAt < TRIAL_CACHE_TTL_MS
            ) {
                return@withLock Result.success(recheck)
            }

            try {
                Result.success(
                    api.trialStatus()
                        .toDomain()
                        .also { status ->
                            cachedTrialStatus = status
                            lastTrialRefreshAt = System.currentTimeMillis()
                        }
                )
            } catch (e: Exception) {
                // A failed fetch leaves the previous cache and timestamp as they were, so the next
                // caller retries.
                Result.failure(e)
            }
        }
    }

    override suspend fun activateTrial(): Result<TrialStatus> = try {
        val trial = api.activateTrial().trial
        // When the response has no trial, a default TrialStatus is cached and returned as success.
        val status = trial?.toDomain()
            ?: TrialStatus()

        cachedTrialStatus = status
        lastTrialRefreshAt = System.currentTimeMillis()

        Result.success(status)
    } catch (e: Exception) {
        Result.failure(e)
    }

    private companion object {
        const val TRIAL_CACHE_TTL_MS = 60_000L
    }
}
