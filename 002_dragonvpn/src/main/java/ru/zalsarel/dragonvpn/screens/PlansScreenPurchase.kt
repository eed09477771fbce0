/*
 * Starts a purchase by asking the subscription repository for a payment URL for the plan's code,
 * then takes one of four paths: keep the failure message, refresh purchase state when the URL is
 * blank, reject a URL that fails the SafeBrowsers check, or record the URL and open it externally.
 * All results reach the UI only through the MutableState holders passed in. purchasing is cleared
 * as soon as createPayment returns, whether it succeeds or fails.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.runtime.MutableState

import ru.zalsarel.dragonvpn.core.SafeBrowsers
import ru.zalsarel.dragonvpn.core.support.ExternalNavigator
import ru.zalsarel.dragonvpn.desktop.PurchaseRefreshCoordinator
import ru.zalsarel.dragonvpn.domain.models.Plan
import ru.zalsarel.dragonvpn.domain.repositories.SubscriptionRepository

internal suspend fun startPlanPurchase(
    subscriptionRepository: SubscriptionRepository,
    plan: Plan,
    purchasing: MutableState<String?>,
    error: MutableState<String?>,
    lastPaymentUrl: MutableState<String?>,
    awaitingPurchaseVerification: MutableState<Boolean>,
    paymentNoticeTone: MutableState<PurchaseNoticeTone>,
    paymentNotice: MutableState<String?>,
    purchaseRefreshCoordinator: PurchaseRefreshCoordinator,
    paymentRefreshRunning: MutableState<Boolean>,
) {
    val url = subscriptionRepository.createPayment(plan.code).onFailure { failure ->
        purchasing.value = null
        // failure.message may be null, so error can end up null on this path. The elvis operator
        // below then returns early.
        error.value = failure.message
    }.getOrNull() ?: return

    purchasing.value = null
    if (url.isBlank()) {
        // No payment page to open: refresh the purchase state directly.
        refreshPurchaseState(
            purchaseRefreshCoordinator = purchaseRefreshCoordinator,
            paymentRefreshRunning = paymentRefreshRunning,
            error = error,
            awaitingPurchaseVerification = awaitingPurchaseVerification,
            paymentNoticeTone = paymentNoticeTone,
            paymentNotice = paymentNotice,
            reportFailureToUi = true,
        )
        // Returning here skips the payment notice, so no page URL is stored for this purchase.
        return
    }
    // The check runs before any state is written, so a rejected URL leaves lastPaymentUrl and the
    // notice untouched, and only its host appears in the error.
    if (!SafeBrowsers.isUrlAllowed(url)) {
        error.value = "Непроверенный URL оплаты: ${SafeBrowsers.getDisplayHost(url)}"
        return
    }

    // The UI state is set before the browser opens. Clearing error removes any stale message from
    // an earlier attempt.
    error.value = null
    lastPaymentUrl.value = url
    awaitingPurchaseVerification.value = true
    paymentNoticeTone.value = PurchaseNoticeTone.Info
    paymentNotice.value = "Страница оплаты открыта. После оплаты вернитесь сюда — подписка подтянется автоматически."
    // If opening fails, lastPaymentUrl, the awaiting flag and the Info notice stay set. A fixed
    // text is used when the failure has no message.
    ExternalNavigator.openUrl(url).onFailure { failure ->
        error.value = failure.message ?: "Не удалось открыть страницу оплаты."
    }
}
