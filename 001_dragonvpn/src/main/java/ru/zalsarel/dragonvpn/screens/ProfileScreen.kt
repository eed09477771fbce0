/*
 * Shows and edits the signed-in account: identity, subscription, Telegram linking, account
 * merging, password protection and deletion. All state is remembered inside the screen. reload
 * pulls the dashboard, the client snapshot and the merge status; it runs on entry, after each
 * successful action and when Telegram polling ends. Most account actions go through act, which
 * shares one busy flag, error and success message and tags them with the card that started the
 * action, so feedback draws the result only in that card. A Telegram link code starts an effect
 * that asks the server every three seconds until the link is made, the code expires or a merge is
 * needed.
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
import androidx.compose.material.icons.automirrored.outlined.ExitToApp
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.DeleteForever
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.zalsarel.dragonvpn.client.AccountSnapshot
import ru.zalsarel.dragonvpn.core.auth.AccountServicesController
import ru.zalsarel.dragonvpn.core.network.AccountMergeStatusResponse
import ru.zalsarel.dragonvpn.core.network.DragonApi
import ru.zalsarel.dragonvpn.core.network.TelegramAccountStatusResponse
import ru.zalsarel.dragonvpn.core.network.TelegramLoginCodeResponse
import ru.zalsarel.dragonvpn.designsystem.DragonDesktopTokens
import ru.zalsarel.dragonvpn.designsystem.DragonPage
import ru.zalsarel.dragonvpn.designsystem.PrimaryActionButton
import ru.zalsarel.dragonvpn.designsystem.SecondaryActionButton
import ru.zalsarel.dragonvpn.designsystem.backIconLambda
import ru.zalsarel.dragonvpn.designsystem.dragonAction
import ru.zalsarel.dragonvpn.designsystem.dragonCardShape
import ru.zalsarel.dragonvpn.designsystem.dragonGreen
import ru.zalsarel.dragonvpn.designsystem.dragonMuted
import ru.zalsarel.dragonvpn.designsystem.dragonRose
import ru.zalsarel.dragonvpn.designsystem.dragonSurface
import ru.zalsarel.dragonvpn.designsystem.dragonText
import ru.zalsarel.dragonvpn.domain.models.DashboardSnapshot
import ru.zalsarel.dragonvpn.domain.models.UserProfile
import ru.zalsarel.dragonvpn.domain.repositories.UserRepository

@Composable
fun ProfileScreen(
    api: DragonApi,
    userRepository: UserRepository,
    dashboard: DashboardSnapshot?,
    saveSession: suspend (String) -> Unit,
    onLogout: () -> Unit,
    onDeleted: () -> Unit,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Created once for the screen's lifetime, so an api or saveSession passed in a later
    // recomposition is not picked up.
    val controller = remember { AccountServicesController(api, saveSession) }
    // Seeded from the dashboard passed in, or from an empty profile, so the cards render before
    // the first reload. Later changes to dashboard do not reset it.
    val snapshot = remember { mutableStateOf(dashboard ?: DashboardSnapshot(UserProfile())) }
    val client = remember { mutableStateOf<AccountSnapshot?>(null) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val done = remember { mutableStateOf("") }
    // Names the card that started the current action, and feedback uses it to route error and
    // done. Its initial value matches the header's feedback call, so errors from the first reload
    // appear at the top of the page.
    val actionCard = remember { mutableStateOf("") }
    // notice and linkError are passed to ManageSubscriptionButton and shown under it in the
    // subscription card, separate from the shared error.
    val notice = remember { mutableStateOf("") }
    val linkError = remember { mutableStateOf("") }
    // One flag for every account action on the page. Each button checks it and raises it in the
    // same click handler before launching work.
    val busy = remember { mutableStateOf(false) }
    val telegramLink = remember { mutableStateOf<TelegramLoginCodeResponse?>(null) }
    val telegramStatus = remember { mutableStateOf<TelegramAccountStatusResponse?>(null) }
    val merge = remember { mutableStateOf<AccountMergeStatusResponse?>(null) }
    val login = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    val key = remember { mutableStateOf("") }
    val strategy = remember { mutableStateOf("") }
    // A non-null value opens the delete confirmation dialog.
    val dialog = remember { mutableStateOf<String?>(null) }
    val confirmation = remember { mutableStateOf("") }

    // Runs three reads in order. Failures of the client snapshot or the merge status become null,
    // which hides the account number line or the merge card instead of showing an error.
    suspend fun reload() {
        refreshProfileFromRepository(userRepository, loading, snapshot, error)
        client.value = userRepository.clientSnapshot().getOrNull()
        merge.value = runCatching { api.accountMergeStatus() }.getOrNull()
    }

    // Runs one account action at a time; its card shows the failure's message or the success.
    fun act(card: String, success: String, action: suspend () -> Unit) {
        // Callers check busy before calling; act itself raises the flag without checking. done is
        // cleared here, but error is left as is until the action finishes.
        busy.value = true
        actionCard.value = card
        done.value = ""
        scope.launch {
            runCatching { action() }
                .onSuccess {
                    done.value = success
                    error.value = null
                    // reload runs before busy is cleared, so the buttons stay blocked until the
                    // refreshed data is in place.
                    reload()
                }
                .onFailure { error.value = it.message ?: "Не удалось выполнить действие." }
            busy.value = false
        }
    }

    // Loads profile, client snapshot and merge status once when the screen enters composition.
    LaunchedEffect(Unit) { reload() }
    // The bot confirms the code outside the program, so its status is asked until it settles.
    LaunchedEffect(telegramLink.value?.code) {
        // Keyed on the code, so a new code cancels the previous poll and starts another. Without a
        // code there is nothing to poll.
        val code = telegramLink.value?.code ?: return@LaunchedEffect
        while (true) {
            // A failed request counts as no answer, and the loop keeps polling.
            val status = runCatching { api.telegramAccountStatus(code) }.getOrNull()
            status?.let { telegramStatus.value = it }
            // A null status is not in the set, so a failed request does not end the loop. Example:
            // merge_required stops polling, and the reload after the loop fetches the merge status
            // that can show the merge card.
            if (status?.linked == true || status?.linkStatus in setOf("expired", "merge_required")) break
            delay(3_000)
        }
        // Refreshes the account after the link settles, so the Telegram line and merge card
        // reflect the new state.
        reload()
    }

    @Composable
    fun feedback(card: String) {
        // Only the card named by actionCard shows the shared error and success text; every other
        // feedback call draws nothing.
        if (actionCard.value != card) return
        error.value?.let { Text(it, color = dragonRose, fontSize = 13.sp) }
        if (done.value.isNotBlank()) Text(done.value, color = dragonGreen, fontSize = 13.sp)
    }

    val user = snapshot.value.user
    val subscription = snapshot.value.subscription
    DragonPage(maxWidth = DragonDesktopTokens.ReadingMaxWidth, verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = backIconLambda)
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Text("Профиль", color = dragonText, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
                Text(if (loading.value) "Обновление…" else "Аккаунт, входы и подписка", color = dragonMuted, fontSize = 13.sp)
            }
            SecondaryActionButton("Выйти", Icons.AutoMirrored.Outlined.ExitToApp, onLogout)
        }
        feedback("")
        ProfileCard("Аккаунт") {
            Text(user.displayName.ifBlank { "—" }, color = dragonText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text("E-mail: ${user.email ?: "не указан"}", color = dragonMuted, fontSize = 13.sp)
            // Prefers the @username, then the numeric Telegram id, then the not-linked text.
            Text("Telegram: ${user.telegramUsername?.let { "@$it" } ?: user.telegramId?.toString() ?: "не привязан"}", color = dragonMuted, fontSize = 13.sp)
            Text("Google: ${if (user.googleLinked) "привязан" else "не привязан"}", color = dragonMuted, fontSize = 13.sp)
            // Shown only when the client snapshot loaded. A missing subscription is labelled with
            // the status none.
            client.value?.let { Text("Аккаунт №${it.accountId} · ${vpnAccessStatusLabel(it.subscription?.status ?: "none")}", color = dragonMuted, fontSize = 12.sp) }
        }
        ProfileCard("Подписка") {
            // The name falls back from planName to planCode to a generic label. No subscription at
            // all shows its own text.
            Text(subscription?.let { it.planName ?: it.planCode ?: "Тариф" } ?: "Нет подписки", color = dragonText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            subscription?.let { Text(if (it.isActive) "Осталось дней: ${it.daysLeft}" else "Подписка не активна", color = if (it.isActive) dragonGreen else dragonRose, fontSize = 13.sp) }
            ManageSubscriptionButton(snapshot, notice, linkError)
            if (notice.value.isNotBlank()) Text(notice.value, color = dragonGreen, fontSize = 13.sp)
            if (linkError.value.isNotBlank()) Text(linkError.value, color = dragonRose, fontSize = 13.sp)
            OutlinedTextField(key.value, { key.value = it }, Modifier.fillMaxWidth(), label = { Text("Ключ подписки") }, singleLine = true)
            SecondaryActionButton("Активировать ключ", Icons.Outlined.Key) {
                // The key field is cleared only after submitSubscriptionKey returns without
                // throwing, so a rejected key stays in the field for editing.
                if (!busy.value) act("key", "Ключ подписки активирован.") { submitSubscriptionKey(api, key, strategy); key.value = "" }
            }
            feedback("key")
        }
        ProfileCard("Telegram") {
            val link = telegramLink.value
            if (link == null) {
                Text("Привяжите Telegram, чтобы входить через бота.", color = dragonMuted, fontSize = 13.sp)
            } else {
                Text("Код: ${link.code}", color = dragonText, fontSize = 13.sp)
                link.deepLink?.let { Text(it, color = dragonMuted, fontSize = 12.sp) }
                Text(telegramLinkStatusLabel(telegramStatus.value), color = if (telegramStatus.value?.linked == true) dragonGreen else dragonMuted, fontSize = 13.sp)
            }
            SecondaryActionButton("Привязать Telegram", Icons.AutoMirrored.Outlined.Send) {
                // Telegram linking sets up the shared action state itself instead of using act,
                // and passes busy and error on to requestTelegramLink.
                if (!busy.value) {
                    busy.value = true
                    actionCard.value = "telegram"
                    error.value = null
                    done.value = ""
                    // Drops the status of an earlier code, so the label goes back to waiting until
                    // the new code is polled.
                    telegramStatus.value = null
                    scope.launch { requestTelegramLink(api, telegramLink, error, busy) }
                }
            }
            feedback("telegram")
        }
        // The merge card appears only while the fetched merge status reports an active grant.
        merge.value?.takeIf { it.grantActive }?.let { grant ->
            ProfileCard("Объединение аккаунтов") {
                Text("Этот вход уже принадлежит другому аккаунту. Выберите аккаунт, который останется.", color = dragonMuted, fontSize = 13.sp)
                // Up to three candidates; nulls are skipped and duplicates by accountId removed,
                // so the current account is listed once even when it is also the Telegram account.
                listOfNotNull(grant.currentAccount, grant.otherAccount, grant.telegramAccount).distinctBy { it.accountId }.forEach { account ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            // Marks the entry whose id matches the current account.
                            val mark = if (account.accountId == grant.currentAccount?.accountId) " (текущий)" else ""
                            Text("${account.displayName}$mark", color = dragonText, fontSize = 14.sp)
                            // An empty provider list shows a dash instead of nothing.
                            Text("Входы: ${account.providers.joinToString().ifBlank { "—" }} · дней доступа: ${account.access.remainingDays}", color = dragonMuted, fontSize = 12.sp)
                        }
                        // Each button keeps its own account. Success triggers reload, which
                        // refetches the merge status.
                        TextButton(onClick = { if (!busy.value) act("merge", "Аккаунты объединены.") { mergeAccount(controller, account) } }) {
                            Text("Оставить этот аккаунт")
                        }
                    }
                }
                TextButton(onClick = { if (!busy.value) act("merge", "Объединение отменено.") { cancelAccountMerge(api) } }) { Text("Отменить") }
            }
        }
        // Drawn outside the merge card so the result stays visible even when the reload hides the
        // card.
        feedback("merge")
        ProfileCard("Защита аккаунта паролем") {
            Text("Для аккаунта, созданного по ключу: задайте логин, e-mail и пароль.", color = dragonMuted, fontSize = 13.sp)
            OutlinedTextField(login.value, { login.value = it }, Modifier.fillMaxWidth(), label = { Text("Логин") }, singleLine = true)
            OutlinedTextField(email.value, { email.value = it }, Modifier.fillMaxWidth(), label = { Text("E-mail") }, singleLine = true)
            OutlinedTextField(password.value, { password.value = it }, Modifier.fillMaxWidth(), label = { Text("Пароль") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
            OutlinedTextField(confirmPassword.value, { confirmPassword.value = it }, Modifier.fillMaxWidth(), label = { Text("Повторите пароль") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
            PrimaryActionButton("Защитить паролем", Icons.Outlined.Lock) {
                // Passes the four field states to protectAccountWithPassword; on success act shows
                // the message in this card and reloads.
                if (!busy.value) act("protect", "Аккаунт защищён паролем.") { protectAccountWithPassword(controller, login, email, password, confirmPassword) }
            }
            feedback("protect")
        }
        ProfileCard("Удаление аккаунта") {
            Text("Аккаунт, подписка и входы будут удалены без возможности восстановления.", color = dragonMuted, fontSize = 13.sp)
            SecondaryActionButton("Удалить аккаунт", Icons.Outlined.DeleteForever) {
                // Resets the typed confirmation and any old error, because the dialog shows
                // error.value directly. It also moves feedback away from other cards.
                confirmation.value = ""
                error.value = null
                actionCard.value = "delete"
                dialog.value = "delete"
            }
        }
    }
    if (dialog.value != null) {
        AlertDialog(
            onDismissRequest = { dialog.value = null },
            title = { Text("Удалить аккаунт?") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Для подтверждения введите УДАЛИТЬ.")
                    OutlinedTextField(confirmation.value, { confirmation.value = it }, singleLine = true)
                    // Any current error is shown here, which is why opening the dialog clears it
                    // first.
                    error.value?.let { Text(it, color = dragonRose, fontSize = 12.sp) }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    if (!busy.value) {
                        // busy is raised before the launch. deleteAccount receives busy, dialog
                        // and error along with onDeleted.
                        busy.value = true
                        scope.launch { deleteAccount(controller, confirmation, onDeleted, dialog, error, busy) }
                    }
                }) { Text("Удалить", color = dragonRose) }
            },
            dismissButton = { TextButton(onClick = { dialog.value = null }) { Text("Отмена") } },
        )
    }
}

/**
 * Reloads the dashboard from the repository into snapshot; a failure keeps the previous snapshot
 * and shows its message.
 */
internal suspend fun refreshProfile(
    userRepository: UserRepository,
    loading: MutableState<Boolean>,
    snapshot: MutableState<DashboardSnapshot>,
    error: MutableState<String?>,
) {
    // loading drives the header's Обновление… text and is reset on both outcomes.
    loading.value = true
    userRepository.refresh()
        .onSuccess {
            snapshot.value = it
            error.value = null
        }
        .onFailure { error.value = it.message ?: "Не удалось обновить профиль." }
    loading.value = false
}

/**
 * Checks run in order: linked wins over any linkStatus. A null status or any other value reads as
 * still waiting.
 */
private fun telegramLinkStatusLabel(status: TelegramAccountStatusResponse?): String = when {
    status?.linked == true -> "Telegram привязан${status.telegramUsername?.let { ": @$it" } ?: "."}"
    status?.linkStatus == "merge_required" -> "Этот Telegram уже у другого аккаунта: выберите, какой оставить."
    status?.linkStatus == "expired" -> "Код истёк. Запросите новый."
    else -> "Ожидаем подтверждения в боте…"
}

@Composable
internal fun ProfileCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    // Same frame as AccountPanel but with an accent border and a small accent title above the
    // content.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = dragonCardShape,
        color = dragonSurface,
        border = BorderStroke(1.dp, dragonAction.copy(alpha = 0.18F)),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, color = dragonAction, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            content()
        }
    }
}
