/*
 * Shows the subscription's billing status from DragonApi: whether auto-renew is on, the payment
 * method, the trial, and the next charge amount and date. It offers cancel-auto-renew and
 * unlink-card actions, each behind a confirmation dialog. The panel and the dialog share the
 * billing, busy, error and confirmation states. A panel button only records the pending action.
 * The dialog's confirm button then calls the API, replaces billing with the returned response,
 * closes itself and awaits onChanged.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch
import ru.zalsarel.dragonvpn.core.network.DragonApi
import ru.zalsarel.dragonvpn.core.network.SubscriptionBillingResponse
import ru.zalsarel.dragonvpn.designsystem.dragonGreen
import ru.zalsarel.dragonvpn.designsystem.dragonMuted
import ru.zalsarel.dragonvpn.designsystem.dragonRose
import ru.zalsarel.dragonvpn.designsystem.dragonText

@Composable
fun SubscriptionBillingPanel(
    api: DragonApi,
    onChanged: suspend () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val billing = remember { mutableStateOf<SubscriptionBillingResponse?>(null) }
    // Set by both refresh and the dialog's confirm action; while true, every button in the panel
    // and the dialog is disabled.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Pending action awaiting confirmation: "cancel" or "unlink"
    val confirmation = remember { mutableStateOf<String?>(null) }

    // On failure the previous billing value is kept, so the stale status stays on screen with the
    // error text shown under it.
    suspend fun refresh() {
        busy.value = true
        runCatching { api.billingStatus() }
            .onSuccess {
                billing.value = it
                error.value = null
            }
            .onFailure {
                // The server-provided message is preferred; the fixed text is only used when the
                // exception carries no message.
                error.value = it.message ?: "Не удалось загрузить условия автопродления."
            }
        busy.value = false
    }

    // Keyed on api, so a new api instance restarts the initial load.
    LaunchedEffect(api) { refresh() }

    AccountPanel {
        Text("Автопродление и способ оплаты", color = dragonText, fontWeight = FontWeight.SemiBold)
        // Until the first successful load, only the title, any error and the refresh button are
        // drawn.
        billing.value?.let { status ->
            Text(
                text = if (status.autoRenew) "Автопродление включено" else "Автопродление выключено",
                color = if (status.autoRenew) dragonGreen else dragonMuted,
            )
            status.paymentMethodTitle?.let { Text(it, color = dragonText) }
            if (status.trialActive) {
                Text("Пробный период активен", color = dragonGreen)
            }
            // The charge line needs auto-renew on and both amount and currency present. For
            // example, periodDays 30 adds " за 30 дней", and a null periodDays adds nothing.
            if (status.autoRenew && status.amountKopecks != null && status.currency != null) {
                val amount = formatPlanMoney(status.amountKopecks, status.currency)
                val period = status.periodDays?.let { " за $it дней" }.orEmpty()
                Text("Следующее списание: $amount$period", color = dragonText)
                // The value is read as epoch seconds and formatted in the device's time zone, so
                // the same instant can show a different day across zones near midnight.
                status.nextChargeAt?.let { seconds ->
                    Text(
                        DateTimeFormatter.ofPattern("dd.MM.yyyy")
                            .withZone(ZoneId.systemDefault())
                            .format(Instant.ofEpochSecond(seconds)),
                        color = dragonMuted,
                    )
                }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (status.autoRenew) {
                    OutlinedButton(
                        onClick = { confirmation.value = "cancel" },
                        enabled = !busy.value,
                    ) { Text("Отменить автопродление") }
                }
                // Unlinking is offered whenever a non-blank method title exists, even with
                // auto-renew already off.
                if (!status.paymentMethodTitle.isNullOrBlank()) {
                    OutlinedButton(
                        onClick = { confirmation.value = "unlink" },
                        enabled = !busy.value,
                    ) { Text("Отвязать карту") }
                }
            }
        }
        error.value?.let { Text(it, color = dragonRose) }
        TextButton(onClick = { scope.launch { refresh() } }, enabled = !busy.value) {
            Text(if (busy.value) "Обновляем…" else "Обновить условия")
        }
    }

    // Any action other than "cancel" is treated as unlink, both in the texts and in the API call.
    confirmation.value?.let { action ->
        AlertDialog(
            onDismissRequest = { if (!busy.value) confirmation.value = null },
            title = { Text(if (action == "cancel") "Отменить автопродление?" else "Отвязать карту?") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        if (action == "cancel") {
                            "Новых автоматических списаний не будет. Уже оплаченный срок сохранится."
                        } else {
                            "Карта будет отвязана, автопродление выключится. Уже оплаченный срок сохранится."
                        },
                    )
                    // The error state is shared with the panel, so a failed action keeps the
                    // dialog open and shows its message here.
                    error.value?.let { Text(it, color = dragonRose) }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !busy.value,
                    onClick = {
                        busy.value = true
                        scope.launch {
                            runCatching {
                                if (action == "cancel") api.cancelAutoRenew() else api.unlinkPaymentMethod()
                            }.onSuccess {
                                // The action's response replaces the status directly, with no
                                // extra refresh; onChanged runs in the same coroutine, so busy
                                // stays true until it returns.
                                billing.value = it
                                confirmation.value = null
                                error.value = null
                                onChanged()
                            }.onFailure {
                                error.value = it.message ?: "Сервис не подтвердил изменение. Повторите позже."
                            }
                            busy.value = false
                        }
                    },
                ) { Text(if (busy.value) "Сохраняем…" else "Подтвердить") }
            },
            dismissButton = {
                TextButton(
                    enabled = !busy.value,
                    onClick = { confirmation.value = null },
                ) { Text("Назад") }
            },
        )
    }
}
