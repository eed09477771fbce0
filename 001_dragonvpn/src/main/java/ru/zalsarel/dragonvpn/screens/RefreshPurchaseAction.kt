/*
 * Gives the screen a single suspend entry point for re-checking a pending purchase. It passes the
 * coordinator, pending-purchase storage, account id and every state holder straight to
 * refreshPurchase, so any state change comes from that call.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.runtime.MutableState
import ru.zalsarel.dragonvpn.core.storage.PendingPurchaseStorage
import ru.zalsarel.dragonvpn.desktop.PurchaseRefreshCoordinator
import ru.zalsarel.dragonvpn.desktop.PurchaseRefreshStatus

/** Re-checks the pending purchase via the [coordinator] and reflects the outcome in state. */
@Suppress("LongParameterList")
internal suspend fun refreshPurchaseAction(
  coordinator: PurchaseRefreshCoordinator,
  pendingId: MutableState<String?>,
  refreshing: MutableState<Boolean>,
  pendingStorage: PendingPurchaseStorage,
  accountId: Long,
  error: MutableState<String?>,
  status: MutableState<PurchaseRefreshStatus>,
  lastPaymentUrl: MutableState<String?>,
  notice: MutableState<String?>,
) {
  // Arguments are passed by position, so their order must follow refreshPurchase's parameter list.
  refreshPurchase(coordinator, pendingId, refreshing, pendingStorage, accountId, error, status, lastPaymentUrl, notice)
}
