/*
 * Runs the Auth screen's sign-in functions against an AuthRepositoryImpl: submitAuth for password
 * login, registration and subscription keys, googleLogin and telegramLogin. signIn keeps the form
 * in a MutableState, runs one path to the end and records the dashboard handed to the done
 * callback. Each test can therefore read both the final form and whether sign-in happened. The
 * Google and Telegram tests pass a lambda in place of opening the browser or bot, and that lambda
 * plays the outside party by calling the loopback redirect or confirming the code through
 * StandIns.control.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.net.URI
import java.net.URLDecoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.CompletableFuture
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import ru.zalsarel.dragonvpn.StandIns
import ru.zalsarel.dragonvpn.core.storage.TokenStorage
import ru.zalsarel.dragonvpn.data.AuthRepositoryImpl
import ru.zalsarel.dragonvpn.desktop.createDragonApi
import ru.zalsarel.dragonvpn.domain.models.DashboardSnapshot

/** The Auth screen's sign-in paths through AuthRepositoryImpl on the backend stand-in. */
class AuthScreenTest {
    /**
     * lazy builds the repository on first use, reading StandIns.backendUrl just before; its value
     * is not used.
     */
    private val authRepository by lazy { StandIns.backendUrl.let { AuthRepositoryImpl(createDragonApi(TokenStorage()), TokenStorage()) } }
    private val http = HttpClient.newHttpClient()

    private class Outcome(val state: AuthState, val dashboard: DashboardSnapshot?)

    /**
     * Blocks until the path returns, and the done callback is the only thing that sets the
     * dashboard.
     */
    private fun signIn(form: AuthState, path: suspend (MutableState<AuthState>, (DashboardSnapshot) -> Unit) -> Unit): Outcome {
        val state = mutableStateOf(form)
        var dashboard: DashboardSnapshot? = null
        runBlocking { path(state) { dashboard = it } }
        return Outcome(state.value, dashboard)
    }

    private fun password(form: AuthState) = signIn(form) { state, done -> submitAuth(authRepository, state, done) }

    private fun newLogin() = "auth-${System.nanoTime()}"

    /**
     * Signed in means three things: a dashboard arrived, the form has no error, and a non-blank
     * session token is stored. When the dashboard is missing, the message shows the form's error.
     */
    private fun assertSignedIn(outcome: Outcome, displayName: String? = null) {
        val dashboard = checkNotNull(outcome.dashboard) { "not signed in: ${outcome.state.error}" }
        displayName?.let { assertEquals(it, dashboard.user.displayName) }
        assertNull(outcome.state.error)
        assertTrue(runBlocking { TokenStorage().getSessionToken() }!!.isNotBlank())
    }

    /**
     * Values are URL-decoded but keys are not, and a repeated key keeps its last value. A part
     * without = maps to itself, because substringAfter returns the whole string when the delimiter
     * is missing: "flag" gives flag to flag.
     */
    private fun query(url: String): Map<String, String> = URI(url).rawQuery.split("&").associate {
        it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), Charsets.UTF_8)
    }

    @Test
    fun `registration with an e-mail signs the new account in`() {
        val login = newLogin()
        assertSignedIn(password(AuthState(isLogin = false, email = "$login@mail.example", login = login, password = "secret-pass")), login)
    }

    @Test
    fun `login and password sign an existing account in`() {
        val login = newLogin()
        // The account is registered and then logged out, so the second call must take the login
        // path.
        password(AuthState(isLogin = false, login = login, password = "secret-pass"))
        runBlocking { authRepository.logout() }
        assertSignedIn(password(AuthState(login = login, password = "secret-pass")), login)
    }

    @Test
    fun `server refusals show as the client words them`() {
        val login = newLogin()
        password(AuthState(isLogin = false, login = login, password = "secret-pass"))
        // With one login, a wrong password and a second registration must each show the client's
        // own wording of the refusal.
        assertEquals("Неверный логин или пароль.", password(AuthState(login = login, password = "wrong-pass")).state.error)
        assertEquals("Этот логин уже занят, выберите другой.", password(AuthState(isLogin = false, login = login, password = "other-pass")).state.error)
    }

    @Test
    fun `a subscription key unknown to the backend is refused`() {
        // A key padded with spaces that the backend does not know is expected to end with no
        // dashboard and the not-found message.
        val unknownKey = password(AuthState(useSubscriptionKey = true, subscriptionKey = "  DRG-UNKNOWN-KEY "))
        assertNull(unknownKey.dashboard)
        assertEquals("Ресурс не найден.", unknownKey.state.error)
    }

    @Test
    fun `a blank subscription key stops before the backend`() {
        // A whitespace-only key is refused before any request even though login and password are
        // filled in, and loading must be back to false.
        val outcome = password(AuthState(useSubscriptionKey = true, subscriptionKey = "   ", login = "someone", password = "secret-pass"))
        assertNull(outcome.dashboard)
        assertEquals("Введите ключ подписки.", outcome.state.error)
        assertEquals(false, outcome.state.loading)
    }

    @Test
    fun `google sign-in exchanges the code of the loopback redirect`() {
        // page receives the HTML body that the loopback server returns to the browser, which must
        // report a successful sign-in.
        val page = CompletableFuture<String>()
        val outcome = signIn(AuthState()) { state, done ->
            googleLogin(authRepository, state, done) { url ->
                // The browser: Google sends it back to the redirect URI with a code and the state.
                val params = query(url)
                // S256 is the PKCE method in which the challenge is the SHA-256 hash of the
                // verifier.
                assertEquals("S256", params["code_challenge_method"])
                // The callback echoes the state from the authorisation URL so that it matches, and
                // the code is unique per run. sendAsync lets the lambda return while googleLogin
                // waits for the redirect.
                val callback = "${params["redirect_uri"]}?code=google-code-${System.nanoTime()}&state=${params["state"]}"
                http.sendAsync(HttpRequest.newBuilder(URI(callback)).build(), HttpResponse.BodyHandlers.ofString())
                    .thenAccept { page.complete(it.body()) }
                Result.success(Unit)
            }
        }
        assertSignedIn(outcome)
        assertTrue(outcome.dashboard!!.user.googleLinked)
        assertTrue("Вход выполнен" in page.get())
    }

    @Test
    fun `a google redirect with another state or an error is refused`() {
        // There are two replies: a forged state, and an error with an empty state. Each must end
        // with no dashboard, the matching message prefix, and googleLoading cleared.
        for (reply in listOf("code=c&state=forged", "error=access_denied&state=")) {
            val outcome = signIn(AuthState()) { state, done ->
                googleLogin(authRepository, state, done) { url ->
                    http.sendAsync(HttpRequest.newBuilder(URI("${query(url)["redirect_uri"]}?$reply")).build(), HttpResponse.BodyHandlers.discarding())
                    Result.success(Unit)
                }
            }
            assertNull(outcome.dashboard)
            assertTrue(outcome.state.error!!.startsWith(if (reply.startsWith("code")) "Ответ Google не относится" else "Google отклонил вход"))
            assertEquals(false, outcome.state.googleLoading)
        }
    }

    @Test
    fun `telegram sign-in waits for the bot to confirm the code`() {
        // The modulo keeps the id below 1,000,000,000 while varying it between runs.
        val telegramId = System.nanoTime() % 1_000_000_000
        val outcome = signIn(AuthState()) { state, done ->
            telegramLogin(authRepository, state, done) { deepLink ->
                // The person presses Start in the bot, which confirms the code.
                val code = query(deepLink).getValue("start").removePrefix("mobile_")
                assertEquals(code, state.value.telegramCode)
                // Posts the confirmation the bot would send, tying the code to telegramId and a
                // username.
                StandIns.control("telegram/confirm", """{"code":"$code","telegram_id":$telegramId,"username":"tg_user"}""")
                Result.success(Unit)
            }
        }
        assertSignedIn(outcome)
        assertEquals(telegramId, outcome.dashboard!!.user.telegramId)
        // A successful sign-in must clear the pending code.
        assertNull(outcome.state.telegramCode)
    }
}
