/*
 * Wraps the DragonApi calls for subscription plans and payments so that callers get Kotlin Result
 * values instead of thrown exceptions. Plans are kept in an in-memory cache for five minutes, and
 * a mutex makes concurrent callers wait for a single refresh. A purchase trims the promo code and
 * requires a payment id before it builds a PurchaseSession. Looking up a payment first asks the
 * server to refresh the order and then reads it.
 */
package ru.zalsarel.dragonvpn.data

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.zalsarel.dragonvpn.core.network.DragonApi
import ru.zalsarel.dragonvpn.core.network.PaymentDetail
import ru.zalsarel.dragonvpn.domain.models.Plan
import ru.zalsarel.dragonvpn.domain.models.PurchaseSession
import ru.zalsarel.dragonvpn.domain.repositories.SubscriptionRepository

class SubscriptionRepositoryImpl(private val api: DragonApi) : SubscriptionRepository {
    private val plansMutex = Mutex()
    private var cachedPlans: List<Plan> = emptyList()
    private var lastPlansRefreshAt: Long = 0L

    override suspend fun plans(): Result<List<Plan>> {
        // 300_000 ms is five minutes; an empty cached list never counts as fresh, so an empty plan
        // list from the server is fetched again on every call.
        if (cachedPlans.isNotEmpty() && System.currentTimeMillis() - lastPlansRefreshAt < 300_000L) {
            return Result.success(cachedPlans)
        }
        return plansMutex.withLock {
            // Another caller may have refreshed the cache while this one waited for the lock
            if (cachedPlans.isNotEmpty() && System.currentTimeMillis() - lastPlansRefreshAt < 300_000L) {
                return@withLock Result.success(cachedPlans)
            }
            try {
                val fresh = api.plans().plans.map { it.toDomain() }
                cachedPlans = fresh
                lastPlansRefreshAt = System.currentTimeMillis()
                Result.success(fresh)
            } catch (error: Exception) {
                Result.failure(error)
            }
        }
    }
    override suspend fun createPayment(planCode: String): Result<String> = try {
        Result.success(api.createPayment(planCode).checkoutUrl)
    } catch (error: Exception) {
        Result.failure(error)
    }

    override suspend fun startPurchase(planCode: String, provider: String, promoCode: String?): Result<PurchaseSession> = runCatching {
        // A promo of "  " or "" becomes null, so no blank code is sent.
        val normalizedPromo = promoCode?.trim()?.takeIf { it.isNotBlank() }
        val response = api.createPayment(planCode, provider, normalizedPromo)
        // Throwing inside runCatching makes the result a failure that carries this message.
        if (response.paymentId.isNullOrBlank()) {
            throw IllegalArgumentException("Сервис оплаты не вернул номер платежа. Откройте историю платежей перед повторной покупкой.")
        }
        PurchaseSession(
            paymentId = response.paymentId,
            checkoutUrl = response.checkoutUrl,
            provider = response.provider,
        )
    }
    override suspend fun payment(id: String): Result<PaymentDetail> {
        // Any failure of the refresh is discarded; only the read below decides the result.
        runCatching { api.refreshOrder(id) }
        return runCatching { api.payment(id).payment }
    }
}
