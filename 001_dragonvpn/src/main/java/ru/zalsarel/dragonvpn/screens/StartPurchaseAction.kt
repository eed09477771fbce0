/*
 * Asks the repository to start a purchase with the current promo code. On success it records the
 * payment id in state and storage, clears the selected plan, posts a notice and opens checkout if
 * a URL exists. Failures go to error.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.runtime.MutableState
import ru.zalsarel.dragonvpn.core.storage.PendingPurchaseStorage
import ru.zalsarel.dragonvpn.desktop.PurchaseRefreshStatus
import ru.zalsarel.dragonvpn.domain.models.Plan
import ru.zalsarel.dragonvpn.domain.repositories.SubscriptionRepository

/** Starts a purchase of [plan] (optionally applying [promo]) and persists its payment id. */
@Suppress("LongParameterList", "TooGenericExceptionCaught")
internal suspend fun startPurchaseAction(
  subscriptionRepository: SubscriptionRepository,
  plan: Plan,
  provider: String,
  promo: MutableState<String>,
  pendingId: MutableState<String?>,
  status: MutableState<PurchaseRefreshStatus>,
  pendingStorage: PendingPurchaseStorage,
  accountId: Long,
  error: MutableState<String?>,
  lastPaymentUrl: MutableState<String?>,
  selectedPlan: MutableState<Plan?>,
  notice: MutableState<String?>,
  purchasing: MutableState<Boolean>,
) {
  // The finally block resets purchasing on success, on failure and on a thrown exception.
  try {
    subscriptionRepository
      .startPurchase(plan.code, provider = provider, promoCode = promo.value)
      .onSuccess { session ->
        val paymentId = session.paymentId ?: return@onSuccess
        pendingId.value = paymentId
        status.value = PurchaseRefreshStatus.PendingPayment
        // A storage failure is only reported; pendingId and status still hold the new payment.
        val saveError = runCatching { pendingStorage.save(accountId, paymentId) }
        if (saveError.isFailure) {
          error.value = "Оплата создана, но не удалось сохранить её номер. Он доступен в истории платежей."
        }
        // A blank URL such as "  " becomes null, which skips opening the payment below.
        lastPaymentUrl.value = session.checkoutUrl.ifBlank { null }
        selectedPlan.value = null
        notice.value = "Платёж №$paymentId создан. Ожидаем подтверждения оплаты."
        if (lastPaymentUrl.value != null) {
          openPayment(lastPaymentUrl, error)
        }
      }
      .onFailure { error.value = it.message ?: "Не удалось создать оплату." }
  } finally {
    purchasing.value = false
  }
}
