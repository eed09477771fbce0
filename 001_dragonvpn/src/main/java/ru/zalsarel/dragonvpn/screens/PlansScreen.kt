/*
 * Lets the user pick a plan, start a payment for it and check that payment until it settles. All
 * screen state lives in remembered values, which are handed to suspend helpers launched in the
 * screen's coroutine scope; the helpers write results back into those states, and that drives what
 * is shown. A purchase has three steps: press Выбрать (which preselects the plan's first payment
 * channel), choose a channel and an optional promo code, then press Купить. A pending payment id
 * is read from PendingPurchaseStorage for the current account and checked on demand through
 * PurchaseRefreshCoordinator. refreshPurchase drops that id once the outcome is settled.
 * loadPlans, openPayment and refreshPurchase follow the same pattern of writing into MutableState
 * arguments.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.zalsarel.dragonvpn.core.network.DragonApi
import ru.zalsarel.dragonvpn.core.storage.PendingPurchaseStorage
import ru.zalsarel.dragonvpn.core.support.ExternalNavigator
import ru.zalsarel.dragonvpn.designsystem.DragonLucideIcons
import ru.zalsarel.dragonvpn.designsystem.DragonPage
import ru.zalsarel.dragonvpn.designsystem.PrimaryActionButton
import ru.zalsarel.dragonvpn.designsystem.SecondaryActionButton
import ru.zalsarel.dragonvpn.designsystem.dragonAction
import ru.zalsarel.dragonvpn.designsystem.dragonCardShape
import ru.zalsarel.dragonvpn.designsystem.dragonGold
import ru.zalsarel.dragonvpn.designsystem.dragonMuted
import ru.zalsarel.dragonvpn.designsystem.dragonRose
import ru.zalsarel.dragonvpn.designsystem.dragonSurface
import ru.zalsarel.dragonvpn.designsystem.dragonText
import ru.zalsarel.dragonvpn.desktop.PurchaseRefreshCoordinator
import ru.zalsarel.dragonvpn.desktop.PurchaseRefreshStatus
import ru.zalsarel.dragonvpn.domain.models.Plan
import ru.zalsarel.dragonvpn.domain.repositories.SubscriptionRepository

@Composable
internal fun PlansScreen(
    subscriptionRepository: SubscriptionRepository,
    api: DragonApi,
    coordinator: PurchaseRefreshCoordinator,
    pendingStorage: PendingPurchaseStorage,
    accountId: Long,
    onOpenHistory: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Starts true so the spinner shows until the first plan load finishes.
    val loading = remember { mutableStateOf(true) }
    val plans = remember { mutableStateOf<List<Plan>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }
    // A single value, so at most one plan is expanded into the purchase form. Null means every
    // card shows its Выбрать button or the unavailable note.
    val selectedPlan = remember { mutableStateOf<Plan?>(null) }
    // Holds the provider of the chosen channel. Selecting a plan sets it to that plan's first
    // channel, so it is not blank for a plan that has channels.
    val provider = remember { mutableStateOf("") }
    val promo = remember { mutableStateOf("") }
    // Guards Купить against a second purchase while one is being created.
    val purchasing = remember { mutableStateOf(false) }
    val refreshing = remember { mutableStateOf(false) }
    // Keyed on accountId, so switching account re-reads that account's stored pending payment
    // instead of keeping the previous one.
    val pendingId = remember(accountId) { mutableStateOf(pendingStorage.load(accountId)) }
    // Stays PendingPayment until a check reports a real outcome.
    val status = remember { mutableStateOf(PurchaseRefreshStatus.PendingPayment) }
    // The Открыть оплату button appears only while this is non-null. refreshPurchase replaces it
    // only with a non-blank URL and clears it once the payment settles.
    val lastPaymentUrl = remember { mutableStateOf<String?>(null) }

    // Loads the plans once when the screen enters composition.
    LaunchedEffect(Unit) { loadPlansAction(subscriptionRepository, loading, plans, error) }

    DragonPage {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            SecondaryActionButton("Платежи", Icons.AutoMirrored.Outlined.ReceiptLong, onOpenHistory)
            SecondaryActionButton("Обновить", Icons.Outlined.Refresh) {
                scope.launch { loadPlansAction(subscriptionRepository, loading, plans, error) }
            }
            if (loading.value) CircularProgressIndicator(color = dragonAction, strokeWidth = 2.dp)
        }
        error.value?.let { Text(it, color = dragonRose) }
        // The panel stays visible after a settled check clears pendingId, because that check also
        // sets notice to the outcome message.
        if (pendingId.value != null || notice.value != null) {
            AccountPanel {
                notice.value?.let { Text(it, color = dragonText) }
                pendingId.value?.let { Text("Ожидает проверки: платёж №$it", color = dragonMuted, fontSize = 13.sp) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (lastPaymentUrl.value != null) {
                        SecondaryActionButton(
                            "Открыть оплату",
                            Icons.AutoMirrored.Outlined.OpenInNew,
                            openPaymentAction(lastPaymentUrl, error),
                        )
                    }
                    if (pendingId.value != null) {
                        SecondaryActionButton(
                            if (refreshing.value) "Проверяем…" else "Проверить оплату",
                            Icons.Outlined.Refresh,
                        ) {
                            // Skips presses while refreshing is set. The flag is raised inside the
                            // launched call, not in this click handler.
                            if (!refreshing.value) {
                                scope.launch {
                                    refreshPurchaseAction(
                                        coordinator, pendingId, refreshing, pendingStorage, accountId, error,
                                        status, lastPaymentUrl, notice,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
        plans.value.forEach { plan ->
            PlanCard(plan, selected = selectedPlan.value == plan) {
                // An unselected card offers Выбрать only when the plan has at least one payment
                // channel.
                if (selectedPlan.value != plan) {
                    if (planPaymentChannels(plan).isNotEmpty()) {
                        SecondaryActionButton("Выбрать", DragonLucideIcons.creditCard) {
                            selectedPlan.value = plan
                            // Preselects the first channel and clears any promo typed for a
                            // previously selected plan.
                            provider.value = planPaymentChannels(plan).first().provider
                            promo.value = ""
                        }
                    } else {
                        Text("Оплата этого тарифа сейчас недоступна.", color = dragonMuted, fontSize = 13.sp)
                    }
                } else {
                    PurchaseChoice(plan, provider, promo)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        PrimaryActionButton(
                            if (purchasing.value) "Создаём платёж…" else "Купить",
                            DragonLucideIcons.creditCard,
                        ) {
                            // purchasing is set synchronously before the launch, so a second click
                            // in the same frame is already ignored. error is cleared so an earlier
                            // failure does not sit next to the new attempt.
                            if (!purchasing.value) {
                                purchasing.value = true
                                error.value = null
                                scope.launch {
                                    // provider is passed as its current value. promo and the other
                                    // states are passed as MutableState, so the call can read or
                                    // update them.
                                    startPurchaseAction(
                                        subscriptionRepository, plan, provider.value, promo, pendingId, status,
                                        pendingStorage, accountId, error, lastPaymentUrl, selectedPlan, notice, purchasing,
                                    )
                                }
                            }
                        }
                        // Cancelling only collapses the form; provider and promo keep their values
                        // until another plan is selected.
                        TextButton(onClick = { selectedPlan.value = null }) { Text("Отмена") }
                    }
                }
            }
        }
        // Any billing change asks the coordinator for a fresh subscription status; the result is
        // not used here.
        SubscriptionBillingPanel(api, onChanged = { coordinator.refreshSubscriptionStatus() })
    }
}

@Composable
private fun PurchaseChoice(plan: Plan, provider: MutableState<String>, promo: MutableState<String>) {
    Text("Способ оплаты", color = dragonText, fontWeight = FontWeight.SemiBold)
    planPaymentChannels(plan).forEach { channel ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            RadioButton(
                selected = provider.value == channel.provider,
                onClick = { provider.value = channel.provider },
            )
            // Selection is matched on channel.provider, while the price shown is looked up by
            // channel.code.
            Text("${channel.title} — ${planPriceLabel(plan, channel.code)}", color = dragonText)
        }
    }
    OutlinedTextField(
        value = promo.value,
        onValueChange = { promo.value = it },
        label = { Text("Промокод (необязательно)") },
        singleLine = true,
    )
}

@Composable
private fun PlanCard(plan: Plan, selected: Boolean, actions: @Composable ColumnScope.() -> Unit) {
    // The selected plan's card gets the accent border; all others use the faint default.
    AccountPanel(border = if (selected) dragonAction else dragonText.copy(alpha = 0.06f)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(plan.name, color = dragonText, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            planBadgeLabel(plan)?.let { Text(it, color = dragonGold, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
        }
        // A blank description is skipped, so no empty text line is drawn.
        if (plan.description.isNotBlank()) Text(plan.description, color = dragonMuted, fontSize = 13.sp)
        Text("${planTrafficLabel(plan)} · до ${plan.deviceLimit} устройств", color = dragonMuted, fontSize = 13.sp)
        // One line per payment channel. The monthly figure is appended only when monthlyPlanPrice
        // returns non-null.
        planPaymentChannels(plan).forEach { channel ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("${channel.title}: ${planPriceLabel(plan, channel.code)}", color = dragonText)
                monthlyPlanPrice(plan, channel.code)?.let { Text(it, color = dragonMuted) }
            }
        }
        // The caller's slot (the Выбрать button, the unavailable note or the purchase form) goes
        // last, inside the same column.
        actions()
    }
}

/** The card the account and billing blocks sit in. */
@Composable
internal fun AccountPanel(
    border: androidx.compose.ui.graphics.Color = dragonText.copy(alpha = 0.06f),
    content: @Composable ColumnScope.() -> Unit,
) {
    // Fills the width and draws a 1 dp border in the given colour. The default border is the text
    // colour at 6% opacity.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = dragonCardShape,
        color = dragonSurface,
        border = BorderStroke(1.dp, border),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

/**
 * Same load contract as the screen uses. loading brackets the call, a success replaces the list
 * and clears error, and a failure keeps the old list and shows the message or the fixed fallback.
 */
internal suspend fun loadPlans(
    subscriptionRepository: SubscriptionRepository,
    loading: MutableState<Boolean>,
    plans: MutableState<List<Plan>>,
    error: MutableState<String?>,
) {
    loading.value = true
    subscriptionRepository.plans()
        .onSuccess {
            plans.value = it
            error.value = null
        }
        .onFailure { error.value = it.message ?: "Не удалось загрузить тарифы." }
    loading.value = false
}

/** Opens the checkout page in the browser; the navigator rejects hosts outside SafeBrowsers. */
internal fun openPayment(lastPaymentUrl: MutableState<String?>, error: MutableState<String?>) {
    // With no stored checkout URL there is nothing to open, so it returns without touching error.
    val url = lastPaymentUrl.value ?: return
    ExternalNavigator.openUrl(url).onFailure { error.value = it.message ?: "Не удалось открыть страницу оплаты." }
}

/**
 * Checks the pending payment (or, without one, only the subscription). A settled outcome clears the stored
 * payment id; PendingPayment and ProvisioningAccess keep it for the next check.
 */
@Suppress("LongParameterList")
internal suspend fun refreshPurchase(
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
    // Read once before the call, so the branch below uses the id as it was when the check started.
    val paymentId = pendingId.value
    refreshing.value = true
    // Cleared first so an old error is not shown next to the result of this check.
    error.value = null
    // With no pending id, only the subscription status is refreshed; otherwise the payment itself
    // is verified.
    val result = if (paymentId == null) coordinator.refreshSubscriptionStatus() else coordinator.verifyPayment(paymentId)
    result
        .onSuccess { outcome ->
            status.value = outcome.status
            // A null or blank checkout URL keeps the previous one, so the Открыть оплату button
            // survives outcomes that carry no link.
            outcome.checkoutUrl?.takeIf { it.isNotBlank() }?.let { lastPaymentUrl.value = it }
            // The when is used as an expression with no else branch, so it must cover every
            // PurchaseRefreshStatus. A new status needs a message here before this compiles.
            notice.value = when (outcome.status) {
                PurchaseRefreshStatus.PendingPayment -> "Платёж ещё не оплачен. Завершите оплату и проверьте снова."
                PurchaseRefreshStatus.ProvisioningAccess -> "Оплата получена, доступ к VPN готовится. Проверьте чуть позже."
                PurchaseRefreshStatus.Ready -> "Оплата подтверждена, подписка активна."
                PurchaseRefreshStatus.Cancelled -> "Платёж отменён."
                PurchaseRefreshStatus.Failed -> "Оплата не прошла."
                PurchaseRefreshStatus.Refunded -> "Платёж возвращён."
            }
            // Ready, Cancelled, Failed and Refunded count as settled. Example: a Ready outcome
            // sets the success notice, then clears storage, the id and the URL, leaving the panel
            // with only the notice.
            if (outcome.status != PurchaseRefreshStatus.PendingPayment && outcome.status != PurchaseRefreshStatus.ProvisioningAccess) {
                // Errors from storage are swallowed, so the in-memory id is still cleared even if
                // the stored one could not be removed.
                runCatching { pendingStorage.clear(accountId) }
                pendingId.value = null
                lastPaymentUrl.value = null
            }
        }
        .onFailure { error.value = it.message ?: "Не удалось проверить оплату." }
    // Reached after both success and failure, which re-enables the check button.
    refreshing.value = false
}
