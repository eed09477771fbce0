/*
 * Checks a payment by id and refreshes the dashboard, folding the payment status and the
 * subscription and VPN state into one PurchaseRefreshStatus. verifyPayment rejects a blank id,
 * reads the payment through the optional reader, confirms the returned id matches, then refreshes.
 * refreshSubscriptionStatus skips the payment and derives status from the snapshot alone. Failures
 * from either lambda are passed through unchanged as Result failures.
 */
package ru.zalsarel.dragonvpn.desktop

import ru.zalsarel.dragonvpn.core.network.PaymentDetail
import ru.zalsarel.dragonvpn.domain.models.DashboardSnapshot

internal class PurchaseRefreshCoordinator(
    private val refreshDashboard: suspend () -> Result<DashboardSnapshot>,
    private val readPayment: (suspend (String) -> Result<PaymentDetail>)? = null,
) {
    suspend fun verifyPayment(paymentId: String): Result<PurchaseRefreshResult> {
        if (paymentId.isBlank()) {
            return Result.failure(IllegalArgumentException("Не указан номер платежа."))
        }
        val paymentReader =
            readPayment
                ?: return Result.failure(IllegalStateException("Проверка платежа недоступна."))
        // getOrElse returns from verifyPayment with the reader's own failure.
        val payment = paymentReader(paymentId).getOrElse { return Result.failure(it) }
        // A response for some other payment is rejected so it cannot decide this check's status.
        if (payment.id != paymentId) {
            return Result.failure(
                IllegalStateException("Сервис вернул другой платёж. Повторите проверку."),
            )
        }
        // null means the payment went through and the final status depends on access provisioning
        val paymentStatus =
            when (payment.status.trim().lowercase()) {
                "succeeded", "paid", "completed", "success" -> null
                "cancelled", "canceled", "cancel" -> PurchaseRefreshStatus.Cancelled
                "refunded", "refund" -> PurchaseRefreshStatus.Refunded
                "failed", "failure", "error" -> PurchaseRefreshStatus.Failed
                else -> PurchaseRefreshStatus.PendingPayment
            }
        // Example: status "PAID" maps to null, so the snapshot decides; a still-inactive
        // subscription yields PendingPayment, which becomes ProvisioningAccess because the payment
        // is already confirmed. Unknown strings stay PendingPayment, and cancelled, refunded or
        // failed ignore the snapshot.
        return refreshDashboard().map { snapshot ->
            PurchaseRefreshResult(
                snapshot = snapshot,
                status = paymentStatus ?: accessStatus(snapshot).takeIf {
                    it != PurchaseRefreshStatus.PendingPayment
                } ?: PurchaseRefreshStatus.ProvisioningAccess,
                checkoutUrl = payment.checkoutUrl,
            )
        }
    }

    suspend fun refreshSubscriptionStatus(): Result<PurchaseRefreshResult> =
        refreshDashboard().map { snapshot ->
            PurchaseRefreshResult(snapshot = snapshot, status = accessStatus(snapshot))
        }

    /**
     * Ready needs an active subscription plus an active VPN with a non-blank subscription URL. An
     * active subscription alone gives ProvisioningAccess, and a null or inactive one gives
     * PendingPayment.
     */
    private fun accessStatus(snapshot: DashboardSnapshot): PurchaseRefreshStatus {
        val subscription = snapshot.subscription
        if (subscription?.isActive != true) {
            return PurchaseRefreshStatus.PendingPayment
        }
        val vpn = snapshot.vpn
        return if (
            vpn != null &&
            vpn.isActive &&
            !vpn.subscriptionUrl.isNullOrBlank()
        ) {
            PurchaseRefreshStatus.Ready
        } else {
            PurchaseRefreshStatus.ProvisioningAccess
        }
    }
}
