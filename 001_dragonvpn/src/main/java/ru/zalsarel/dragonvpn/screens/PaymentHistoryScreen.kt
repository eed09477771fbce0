/*
 * Shows the account's payment history. The screen keeps its loading flag, payment list and error
 * as remembered state. It fills them once when it enters composition and again on each Обновить
 * press, then draws one panel per payment from the current list. The suspend refresh function
 * below writes the same three states under one contract: loading is true only while a request
 * runs, error is null after a success, and a failed request leaves the previous list on screen.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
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
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch
import ru.zalsarel.dragonvpn.core.network.DragonApi
import ru.zalsarel.dragonvpn.core.network.PaymentDetail
import ru.zalsarel.dragonvpn.designsystem.DragonDesktopTokens
import ru.zalsarel.dragonvpn.designsystem.DragonPage
import ru.zalsarel.dragonvpn.designsystem.SecondaryActionButton
import ru.zalsarel.dragonvpn.designsystem.dragonAction
import ru.zalsarel.dragonvpn.designsystem.dragonGreen
import ru.zalsarel.dragonvpn.designsystem.dragonMuted
import ru.zalsarel.dragonvpn.designsystem.dragonRose
import ru.zalsarel.dragonvpn.designsystem.dragonText

@Composable
fun PaymentHistoryScreen(api: DragonApi, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Starts true so the spinner shows on the first frame, before the launched load has had a
    // chance to run.
    val loading = remember { mutableStateOf(true) }
    val payments = remember { mutableStateOf<List<PaymentDetail>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the effect runs once each time the screen enters composition and not on
    // every recomposition.
    LaunchedEffect(Unit) { paymentHistoryLoad(loading, api, payments, error) }

    DragonPage(maxWidth = DragonDesktopTokens.ReadingMaxWidth) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            SecondaryActionButton("Тарифы", Icons.AutoMirrored.Outlined.ArrowBack, onBack)
            SecondaryActionButton("Обновить", Icons.Outlined.Refresh) {
                // Launched in the screen's remembered scope, so the load is cancelled if the
                // screen leaves composition.
                scope.launch { paymentHistoryLoad(loading, api, payments, error) }
            }
            if (loading.value) CircularProgressIndicator(color = dragonAction, strokeWidth = 2.dp)
        }
        error.value?.let { Text(it, color = dragonRose) }
        // The empty-state text needs all three checks. Without them it would flash during the
        // first load, or appear under an error when the list was simply never loaded.
        if (!loading.value && error.value == null && payments.value.isEmpty()) {
            Text("Платежей пока нет.", color = dragonMuted)
        }
        payments.value.forEach { payment ->
            AccountPanel {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Column {
                        Text(formatPlanMoney(payment.amountCents, payment.currency), color = dragonText, fontWeight = FontWeight.SemiBold)
                        Text("№${payment.id} · ${payment.planCode}", color = dragonMuted, fontSize = 12.sp)
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        // Only the exact label Оплачен is drawn green; every other status text
                        // uses the normal text colour.
                        val label = paymentStatusLabel(payment.status)
                        Text(label, color = if (label == "Оплачен") dragonGreen else dragonText)
                        // created_ts is in epoch seconds, shown in the device's time zone.
                        payment.createdTs?.let { seconds ->
                            Text(
                                DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
                                    .withZone(ZoneId.systemDefault())
                                    .format(Instant.ofEpochSecond(seconds)),
                                color = dragonMuted,
                                fontSize = 12.sp,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Reloads the list into payments. Example: three payments are on screen and the call fails, so the
 * three stay visible with the error text above them.
 */
suspend fun paymentHistoryScreenRefresh(
    loading: MutableState<Boolean>,
    api: DragonApi,
    payments: MutableState<List<PaymentDetail>>,
    error: MutableState<String?>,
) {
    // Raised before the request and lowered after it on both outcomes, so the spinner tracks
    // exactly this call.
    loading.value = true
    // runCatching turns any exception from the request into a failure, so nothing propagates into
    // the caller's coroutine.
    runCatching { api.paymentHistory().payments }
        .onSuccess {
            payments.value = it
            // A success replaces the list and clears a stale error. A failure only sets the
            // message and keeps the old list.
            error.value = null
        }
        .onFailure { error.value = it.message ?: "Не удалось загрузить историю платежей." }
    loading.value = false
}
