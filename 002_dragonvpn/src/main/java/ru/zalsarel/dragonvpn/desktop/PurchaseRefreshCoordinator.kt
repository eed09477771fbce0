/*
 * Turns one dashboard refresh into a purchase progress status. A refresh failure is returned
 * unchanged. Each call runs the injected refreshDashboard lambda exactly once.
 */
package ru.zalsarel.dragonvpn.desktop

import ru.zalsarel.dragonvpn.domain.models.DashboardSnapshot

class PurchaseRefreshCoordinator(
    private val refreshDashboard: suspend () -> Result<DashboardSnapshot>,
) {
    suspend fun refreshSubscriptionStatus(): Result<PurchaseRefreshResult> {
        val snapshot = refreshDashboard().getOrElse { return Result.failure(it) }
        // Order matters: a missing or inactive subscription gives PendingPayment even when a URL
        // exists. An active subscription with a null or blank subscriptionUrl gives
        // ProvisioningAccess.
        val status = when {
            snapshot.subscription?.isActive() != true -> PurchaseRefreshStatus.PendingPayment
            snapshot.vpn?.subscriptionUrl.isNullOrBlank() -> PurchaseRefreshStatus.ProvisioningAccess
            else -> PurchaseRefreshStatus.Ready
        }
        return Result.success(PurchaseRefreshResult(snapshot = snapshot, status = status))
    }
}
