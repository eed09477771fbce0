/*
 * Declares plan listing and payment operations as suspend functions returning Result. plans and
 * createPayment must be implemented, while startPurchase and payment default to failed Results
 * with UnsupportedOperationException.
 */
package ru.zalsarel.dragonvpn.domain.repositories

import ru.zalsarel.dragonvpn.core.network.PaymentDetail
import ru.zalsarel.dragonvpn.domain.models.Plan
import ru.zalsarel.dragonvpn.domain.models.PurchaseSession

interface SubscriptionRepository {
    suspend fun plans(): Result<List<Plan>>
    suspend fun createPayment(planCode: String): Result<String>
    suspend fun startPurchase(planCode: String, provider: String, promoCode: String?): Result<PurchaseSession> =
        Result.failure(UnsupportedOperationException("purchase_session_not_implemented"))
    suspend fun payment(id: String): Result<PaymentDetail> =
        Result.failure(UnsupportedOperationException("payment_status_not_implemented"))
}
