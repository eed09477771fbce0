package ru.zalsarel.dragonvpn.data

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.zalsarel.dragonvpn.core.network.DragonApi
import ru.zalsarel.dragonvpn.domain.models.TrialStatus
import ru.zalsarel.dragonvpn.domain.models.VpnAccount
import ru.zalsarel.dragonvpn.domain.repositories.VpnRepository

/**
 * Реализация [VpnRepository]: обёртка над [DragonApi] с возвратом [Result].
 *
 * Trial status кэшируется на [TRIAL_CACHE_MS], mutex гарантирует
 * что при параллельных вызовах только один реально идёт в сеть.
 *
 * После activate-trial кэш перезаписывается полученным статусом.
 */
class VpnRepositoryImpl(private val api: DragonApi) : VpnRepository {

    private val trialCacheMutex = Mutex()
    private var cachedTrialStatus: TrialStatus? = null
    private var lastTrialRefreshAt: Long = 0L

    override suspend fun vpnAccount(): Result<VpnAccount> = try {
        Result.success(api.vpnAccount().toDomain())
    } catch (e: Exception) {
        Result.failure(e)
    }

    override suspend fun vlessLink(): Result<String> = try {
        // A null URL becomes an empty string with success, not a failure.
        Result.success(api.vlessLink().vlessUrl ?: "")
    } catch (e: Exception) {
        Result.failure(e)
    }

    override suspend fun trialStatus(): Result<TrialStatus> {
        // Быстрый путь без mutex — уже есть свежий кэш.
        cachedTrialStatus?.let { current ->
            if (System.currentTimeMillis() - lastTrialRefreshAt < TRIAL_CACHE_MS) {
                return Result.success(current)
            }
        }
        // Only the refresh is serialized; the unlocked check above lets fresh reads skip waiting,
        // and the check is repeated here after waiting.
        return trialCacheMutex.withLock {
            // Дважды проверяем: пока мы ждали mutex, другой поток мог уже refresh'нуть.
            cachedTrialStatus?.let { current ->
                if (System.currentTimeMillis() - lastTrialRefreshAt < TRIAL_CACHE_MS) {
                    return@withLock Result.success(current)
                }
            }
            try {
                val fresh = api.trialStatus().toDomain()
                cachedTrialStatus = fresh
                lastTrialRefreshAt = System.currentTimeMillis()
                Result.success(fresh)
            } catch (e: Exception) {
                // A failed fetch leaves the old cache and timestamp untouched, so every later call
                // retries the network until one succeeds.
                Result.failure(e)
            }
        }
    }

    override suspend fun activateTrial(): Result<TrialStatus> = try {
        val resp = api.activateTrial()
        // A response without trial data is stored as a default TrialStatus.
        val status = resp.trial?.toDomain()
            ?: TrialStatus()
        // Overwrites the cache, so trialStatus() returns this result without a network call for
        // the next 60 s.
        cachedTrialStatus = status
        lastTrialRefreshAt = System.currentTimeMillis()
        Result.success(status)
    } catch (e: Exception) {
        Result.failure(e)
    }

    private companion object {
        /** Сколько держим кэш trial-status перед повторным запросом. */
        const val TRIAL_CACHE_MS = 60_000L
    }
}
