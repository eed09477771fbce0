/*
 * Starts a purchase-state refresh as a user action, handing the coordinator and the caller's state
 * holders to refreshPurchaseState.
 */
package ru.zalsarel.dragonvpn.screens

import ru.zalsarel.dragonvpn.desktop.PurchaseRefreshCoordinator

internal suspend fun refreshPaymentState(
    coordinator: PurchaseRefreshCoordinator,
    paymentRefreshRunning: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String?>,
    awaitingPurchaseVerification: androidx.compose.runtime.MutableState<Boolean>,
    paymentNoticeTone: androidx.compose.runtime.MutableState<PurchaseNoticeTone?>,
    paymentNotice: androidx.compose.runtime.MutableState<String?>
) {
    // Every argument is forwarded unchanged; userTriggered is always true here, which is the only
    // thing this wrapper adds.
    refreshPurchaseState(
        coordinator = coordinator,
        paymentRefreshRunning = paymentRefreshRunning,
        error = error,
        awaitingPurchaseVerification = awaitingPurchaseVerification,
        paymentNoticeTone = paymentNoticeTone,
        paymentNotice = paymentNotice,
        userTriggered = true
    )
}
