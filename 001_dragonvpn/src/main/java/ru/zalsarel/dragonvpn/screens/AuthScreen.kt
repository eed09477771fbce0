/*
 * Builds the sign-in screen and runs its five login paths: password login, registration,
 * subscription-key login, Google in the browser, and a Telegram bot code. All form data lives in
 * one immutable AuthState held in a MutableState; the composable reads a snapshot of it, and every
 * edit replaces the whole value with a copy. Each button launches a suspend helper in the screen's
 * coroutine scope. The helper sets its loading flag, awaits the repository, clears the flag and
 * hands the Result to finishLogin, which either passes the dashboard to onLoggedIn or writes the
 * failure text into error. The helpers take the MutableState itself rather than a snapshot, so
 * they can publish progress, such as the Telegram code, while they wait.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Login
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.zalsarel.dragonvpn.client.ClientAuthPolicy
import ru.zalsarel.dragonvpn.core.auth.DesktopGoogleLogin
import ru.zalsarel.dragonvpn.core.auth.OAuthHandler
import ru.zalsarel.dragonvpn.core.support.ExternalNavigator
import ru.zalsarel.dragonvpn.designsystem.DragonDesktopTokens
import ru.zalsarel.dragonvpn.designsystem.DragonPage
import ru.zalsarel.dragonvpn.designsystem.PrimaryActionButton
import ru.zalsarel.dragonvpn.designsystem.SecondaryActionButton
import ru.zalsarel.dragonvpn.designsystem.dragonMuted
import ru.zalsarel.dragonvpn.designsystem.dragonRose
import ru.zalsarel.dragonvpn.domain.models.DashboardSnapshot
import ru.zalsarel.dragonvpn.domain.repositories.AuthRepository

@Composable
fun AuthScreen(authRepository: AuthRepository, onLoggedIn: (DashboardSnapshot) -> Unit) {
    // Remembered so the form survives recomposition; it is reset only when the screen leaves
    // composition.
    val state = remember { mutableStateOf(AuthState()) }
    val scope = rememberCoroutineScope()
    // A snapshot read for this composition. Click handlers go through edit, which reads
    // state.value afresh, so a stale form value never overwrites a newer edit.
    val form = state.value
    fun edit(change: AuthState.() -> AuthState) { state.value = state.value.change() }
    DragonPage(maxWidth = DragonDesktopTokens.ReadingMaxWidth, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Key mode is always titled as a login, even when the form was on registration; isLogin is
        // kept but not used there.
        Text(if (form.isLogin || form.useSubscriptionKey) "Вход" else "Регистрация", style = MaterialTheme.typography.headlineMedium)
        if (form.useSubscriptionKey) {
            OutlinedTextField(form.subscriptionKey, { edit { copy(subscriptionKey = it) } }, Modifier.fillMaxWidth(), label = { Text("Ключ подписки") }, singleLine = true)
        } else {
            if (!form.isLogin) {
                OutlinedTextField(form.email, { edit { copy(email = it) } }, Modifier.fillMaxWidth(), label = { Text("Email (необязательно)") }, singleLine = true)
            }
            OutlinedTextField(form.login, { edit { copy(login = it) } }, Modifier.fillMaxWidth(), label = { Text("Логин") }, singleLine = true)
            OutlinedTextField(
                form.password, { edit { copy(password = it) } }, Modifier.fillMaxWidth(),
                label = { Text("Пароль") },
                singleLine = true,
                visualTransformation = if (form.showPassword) VisualTransformation.None else PasswordVisualTransformation(),
                trailingIcon = {
                    IconButton(onClick = { edit { copy(showPassword = !showPassword) } }) {
                        Icon(
                            if (form.showPassword) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
                            contentDescription = if (form.showPassword) "Скрыть пароль" else "Показать пароль",
                        )
                    }
                },
            )
        }
        form.error?.let { Text(it, color = dragonRose) }
        // While a submit runs, a spinner replaces the primary button, so the same form can't be
        // sent twice; the Google and Telegram buttons stay shown.
        if (form.loading) {
            CircularProgressIndicator()
        } else {
            val action = when {
                form.useSubscriptionKey -> "Войти по ключу"
                form.isLogin -> "Войти"
                else -> "Зарегистрироваться"
            }
            PrimaryActionButton(action, Icons.AutoMirrored.Outlined.Login) { scope.launch { submitAuth(authRepository, state, onLoggedIn) } }
        }
        if (!form.useSubscriptionKey) {
            // Switching between login and registration clears the old error but keeps the typed
            // login and password.
            TextButton(onClick = { edit { copy(isLogin = !isLogin, error = null) } }) {
                Text(if (form.isLogin) "Нет аккаунта? Зарегистрироваться" else "Уже есть аккаунт? Войти")
            }
        }
        TextButton(onClick = { edit { copy(useSubscriptionKey = !useSubscriptionKey, error = null) } }) {
            Text(if (form.useSubscriptionKey) "Войти по логину и паролю" else "Войти по ключу подписки")
        }
        HorizontalDivider()
        // googleLoading stays true for the whole browser round trip, so this button can't start a
        // second flow meanwhile.
        if (form.googleLoading) {
            Text("Завершите вход в браузере…", color = dragonMuted)
        } else {
            SecondaryActionButton("Войти через Google", Icons.Outlined.AccountCircle) { scope.launch { googleLogin(authRepository, state, onLoggedIn) } }
        }
        if (form.telegramLoading) {
            // The code and link appear only after requestTelegramLoginCode has answered; before
            // that, telegramLoading is true but both are null, so nothing is drawn here.
            form.telegramCode?.let { Text("Откройте бота в Telegram и нажмите «Start». Код входа: $it", color = dragonMuted) }
            form.telegramDeepLink?.let { SelectionContainer { Text(it, color = dragonMuted) } }
        } else {
            SecondaryActionButton("Войти через Telegram", Icons.AutoMirrored.Outlined.Send) { scope.launch { telegramLogin(authRepository, state, onLoggedIn) } }
        }
    }
}

/** Password login, registration or subscription-key login, as the form is set. */
internal suspend fun submitAuth(authRepository: AuthRepository, state: MutableState<AuthState>, onLoggedIn: (DashboardSnapshot) -> Unit) {
    val form = state.value
    // Normalized before the mode check, with null meaning no usable key. The key is only sent in
    // key mode, so a leftover key in password mode is ignored.
    val key = ClientAuthPolicy.normalizeSubscriptionKey(form.subscriptionKey)
    if (form.useSubscriptionKey && key == null) {
        state.value = form.copy(error = "Введите ключ подписки.")
        return
    }
    // Any error from an earlier attempt is cleared before the request starts.
    state.value = form.copy(loading = true, error = null)
    val result = when {
        key != null && form.useSubscriptionKey -> authRepository.loginWithKey(key)
        form.isLogin -> authRepository.login(form.login.trim(), form.password)
        else -> authRepository.register(form.email.trim().ifBlank { null }, form.login.trim(), form.password)
    }
    // Copied from state.value rather than form, so edits made while the request was suspended are
    // kept.
    state.value = state.value.copy(loading = false)
    finishLogin(state, result, onLoggedIn)
}

/** Google in the browser, its code through the loopback redirect, then the backend's code exchange. */
internal suspend fun googleLogin(
    authRepository: AuthRepository,
    state: MutableState<AuthState>,
    onLoggedIn: (DashboardSnapshot) -> Unit,
    openUrl: (String) -> Result<Unit> = ExternalNavigator::openUrl,
) {
    state.value = state.value.copy(googleLoading = true, error = null)
    // Errors the handler reports are shown in error at once; finishLogin may later replace that
    // text with the final failure.
    val handler = OAuthHandler(openUrl) { state.value = state.value.copy(error = it.message) }
    val result = DesktopGoogleLogin.login(
        requestIdToken = { clientId -> handler.requestCode(clientId) },
        submitIdToken = { code -> authRepository.loginGoogleCode(code, handler.redirectUri, handler.codeVerifier, handler.state) },
    )
    state.value = state.value.copy(googleLoading = false)
    finishLogin(state, result, onLoggedIn)
}

/** A login code for the Telegram bot; its status is polled until the bot hands out a token or the code expires. */
internal suspend fun telegramLogin(
    authRepository: AuthRepository,
    state: MutableState<AuthState>,
    onLoggedIn: (DashboardSnapshot) -> Unit,
    openUrl: (String) -> Result<Unit> = ExternalNavigator::openUrl,
) {
    state.value = state.value.copy(telegramLoading = true, error = null)
    // The same TTL is requested from the server and used for the local deadline below.
    val ttlSeconds = 180
    // mapCatching turns any exception in the block into a failed Result for finishLogin, including
    // those from the getOrThrow calls and the expiry throw. If the code request itself fails, the
    // block is skipped.
    val result = authRepository.requestTelegramLoginCode(ttlSeconds).mapCatching { session ->
        state.value = state.value.copy(telegramCode = session.code, telegramDeepLink = session.deepLink)
        // A failed browser launch only shows an error. Polling goes on, because the link is also
        // shown as selectable text.
        openUrl(session.deepLink).onFailure { state.value = state.value.copy(error = it.message) }
        // 180 s puts the deadline 180 000 ms ahead; with a 2 000 ms pause before each check, that
        // allows at most about 90 status requests.
        val deadline = System.currentTimeMillis() + ttlSeconds * 1000L
        var token: String? = null
        while (token == null && System.currentTimeMillis() < deadline) {
            delay(TELEGRAM_POLL_MS)
            // A failed status request ends the whole login through getOrThrow; it is not retried.
            val status = authRepository.checkTelegramLoginStatus(session.code).getOrThrow()
            // An expired status stops polling early and leaves token null.
            if (status.status == "expired") break
            // A status without a token keeps the loop running until the deadline.
            token = status.token
        }
        // A null token here means the code expired or the deadline passed.
        authRepository.finalizeTelegramLogin(token ?: throw Exception("Код Telegram-входа просрочен или не найден.")).getOrThrow()
    }
    // The code and link are cleared whether the login succeeded or failed.
    state.value = state.value.copy(telegramLoading = false, telegramCode = null, telegramDeepLink = null)
    finishLogin(state, result, onLoggedIn)
}

/**
 * The pause comes before each status check, so the first check runs 2 s after the code is shown.
 */
private const val TELEGRAM_POLL_MS = 2_000L

/**
 * Only the failure branch touches state; on success, onLoggedIn decides what comes next. A null
 * failure message falls back to a generic text.
 */
private fun finishLogin(state: MutableState<AuthState>, result: Result<DashboardSnapshot>, onLoggedIn: (DashboardSnapshot) -> Unit) {
    result
        .onSuccess(onLoggedIn)
        .onFailure { state.value = state.value.copy(error = it.message ?: "Не удалось войти.") }
}
