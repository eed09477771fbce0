/*
 * Exercises the profile screen's account handlers against the StandIns backend: refresh, Telegram
 * link, password protection, merge, delete and subscription key, each test on a fresh account.
 * Helpers save the session through a new TokenStorage, and the tests expect the api to act as that
 * account afterwards, so sign-up or the Telegram login comes before the handler under test.
 * confirmByBot plays the bot's side of a Telegram code through the backend's control endpoint.
 * Mutable state holders take the place of the screen's state.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.runtime.mutableStateOf
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import ru.zalsarel.dragonvpn.StandIns
import ru.zalsarel.dragonvpn.core.auth.AccountServicesController
import ru.zalsarel.dragonvpn.core.network.AccountMergeStatusResponse
import ru.zalsarel.dragonvpn.core.network.ApiException
import ru.zalsarel.dragonvpn.core.network.TelegramLoginCodeResponse
import ru.zalsarel.dragonvpn.core.storage.TokenStorage
import ru.zalsarel.dragonvpn.data.UserRepositoryImpl
import ru.zalsarel.dragonvpn.desktop.SaveTokensAction
import ru.zalsarel.dragonvpn.desktop.createDragonApi
import ru.zalsarel.dragonvpn.domain.models.DashboardSnapshot
import ru.zalsarel.dragonvpn.domain.models.UserProfile

/** The profile's account actions against the backend stand-in, each on an account of its own. */
class ProfileTest {
    private val api by lazy { StandIns.backendUrl.let { createDragonApi(TokenStorage()) } }
    private val userRepository by lazy { UserRepositoryImpl(api) }
    /**
     * Tokens the controller receives are saved through SaveTokensAction into TokenStorage, which
     * the session-token assertions then read.
     */
    private val controller by lazy { AccountServicesController(api, SaveTokensAction(TokenStorage())::invoke) }
    private val loading = mutableStateOf(false)
    private val snapshot = mutableStateOf(DashboardSnapshot(UserProfile()))
    private val error = mutableStateOf<String?>(null)
    /**
     * Starts true so a test can see a handler set it back to false.
     */
    private val busy = mutableStateOf(true)

    private suspend fun signUp(email: String? = null): String {
        // nanoTime keeps the login unique across runs.
        val login = "pr-${System.nanoTime()}"
        TokenStorage().saveTokens(checkNotNull(api.register(email, login, "stand-in-password").token))
        return login
    }

    private fun confirmByBot(code: String, telegramId: Long, username: String) =
        StandIns.control("telegram/confirm", """{"code":"$code","telegram_id":$telegramId,"username":"$username"}""")

    /** An account made by a Telegram login, without a password; its token is stored. */
    private suspend fun telegramAccount(telegramId: Long): Long {
        // The login code is requested, confirmed by the bot, then polled, in that order; the
        // status carries a token only after confirmation.
        val code = api.requestTelegramLoginCode().code
        confirmByBot(code, telegramId, "tg$telegramId")
        val status = api.checkTelegramLoginStatus(code)
        // checkNotNull fails at once if the status came back without a token.
        TokenStorage().saveTokens(checkNotNull(status.token))
        return status.user!!.id
    }

    private suspend fun refreshed(): DashboardSnapshot {
        // The handler writes into snapshot, so the value is read after it returns.
        refreshProfileFromRepository(userRepository, loading, snapshot, error)
        return snapshot.value
    }

    private fun protect(login: String, email: String, password: String, confirm: String) = runBlocking {
        // Not suspending, so the mismatch tests can call it inside assertFailsWith. Each call gets
        // fresh holders.
        protectAccountWithPassword(controller, mutableStateOf(login), mutableStateOf(email), mutableStateOf(password), mutableStateOf(confirm))
    }

    /** A signed-in account whose Telegram link the bot confirms with the id of another account. */
    private suspend fun offerMerge(telegramId: Long): AccountMergeStatusResponse {
        // The Telegram account is created first and owns telegramId; signUp then stores the
        // session of a second account, and linking the same telegramId to it makes the backend
        // offer a merge.
        telegramAccount(telegramId)
        signUp()
        confirmByBot(api.createTelegramAccountLink().code, telegramId, "tg$telegramId")
        return api.accountMergeStatus()
    }

    @Test
    fun showsTheAccountFromMeAndTheClientSnapshot() = runBlocking {
        val login = signUp("profile-${System.nanoTime()}@example.org")
        val user = refreshed().user
        assertEquals(login, user.displayName)
        assertTrue(user.email!!.startsWith("profile-"))
        assertEquals(user.id.toString(), userRepository.clientSnapshot().getOrThrow().accountId)
    }

    @Test
    fun linksTelegramOnceTheBotConfirmsTheCode() = runBlocking {
        signUp()
        val link = mutableStateOf<TelegramLoginCodeResponse?>(null)
        requestTelegramLink(api, link, error, busy)
        assertFalse(busy.value)
        val code = link.value!!.code
        assertTrue(link.value!!.deepLink!!.startsWith("https://t.me/"))
        // The code is not linked before the bot confirms it.
        assertFalse(api.telegramAccountStatus(code).linked)
        assertEquals(null, refreshed().user.telegramUsername)
        // The modulo keeps the Telegram id below 10^12.
        val telegramId = System.nanoTime() % 1_000_000_000_000
        confirmByBot(code, telegramId, "linked_user")
        assertTrue(api.telegramAccountStatus(code).linked)
        assertEquals("linked_user", refreshed().user.telegramUsername)
    }

    @Test
    fun protectsAnAccountWithoutPasswordAndSavesTheNewSession() = runBlocking {
        telegramAccount(System.nanoTime() % 1_000_000_000_000)
        val before = TokenStorage().getSessionToken()
        val login = "pw-${System.nanoTime()}"
        protect(login, "$login@example.org", "secret-1", "secret-1")
        // Protecting the account saves a new session token.
        assertNotEquals(before, TokenStorage().getSessionToken())
        // The new login and password work from now on.
        assertEquals(login, api.login(login, "secret-1").user!!.login)
    }

    @Test
    fun protectRefusesAMismatchAndAShortPasswordBeforeCallingTheBackend() = runBlocking {
        val login = signUp()
        val token = TokenStorage().getSessionToken()
        assertEquals("Пароли не совпадают.", assertFailsWith<IllegalArgumentException> { protect(login, "a@example.org", "secret-1", "secret-2") }.message)
        assertEquals("Пароль должен быть не короче 6 символов.", assertFailsWith<IllegalArgumentException> { protect(login, "a@example.org", "12345", "12345") }.message)
        // The token is unchanged, so both refusals happened before any session was saved.
        assertEquals(token, TokenStorage().getSessionToken())
    }

    @Test
    fun mergeKeepsTheChosenAccountWithTheOthersTelegram() = runBlocking {
        val telegramId = System.nanoTime() % 1_000_000_000_000
        val grant = offerMerge(telegramId)
        assertTrue(grant.grantActive)
        val before = TokenStorage().getSessionToken()
        // currentAccount is the second, signed-in account; after the merge the session stays on it
        // and it carries the first account's Telegram id.
        mergeAccount(controller, grant.currentAccount!!)
        assertNotEquals(before, TokenStorage().getSessionToken())
        val user = refreshed().user
        assertEquals(grant.currentAccount!!.accountId, user.id)
        assertEquals(telegramId, user.telegramId)
    }

    @Test
    fun aCancelledMergeOfferIsRefused() = runBlocking {
        val grant = offerMerge(System.nanoTime() % 1_000_000_000_000)
        // Cancelling withdraws the offer, so the merge below is refused with a message rather than
        // an ApiException.
        cancelAccountMerge(api)
        val refused = assertFailsWith<IllegalArgumentException> { mergeAccount(controller, grant.otherAccount!!) }
        assertEquals("Предложение объединения устарело. Обновите профиль.", refused.message)
    }

    @Test
    fun deleteNeedsTheConfirmationWordAndThenTheAccountCanNoLongerLogIn() = runBlocking {
        val login = signUp()
        val dialog = mutableStateOf<String?>("delete")
        var deleted = false
        // The lowercase word is refused: the dialog stays open, busy ends false, and the delete
        // callback is never called.
        deleteAccount(controller, mutableStateOf("удалить"), { deleted = true }, dialog, error, busy)
        assertEquals("Для подтверждения введите УДАЛИТЬ.", error.value)
        assertEquals("delete", dialog.value)
        assertFalse(deleted || busy.value)
        // me still succeeds, so the refused delete left the account in place.
        api.me()
        deleteAccount(controller, mutableStateOf("УДАЛИТЬ"), { deleted = true }, dialog, error, busy)
        assertTrue(deleted)
        assertEquals(null, dialog.value)
        // After deletion the old credentials get 401.
        assertEquals(401, assertFailsWith<ApiException> { api.login(login, "stand-in-password") }.status)
    }

    @Test
    fun anUnknownSubscriptionKeyIsRefused() = runBlocking {
        signUp()
        // The key is surrounded by spaces; the refusal's detail is the backend's code, and no
        // subscription appears afterwards.
        val refused = assertFailsWith<ApiException> { submitSubscriptionKey(api, mutableStateOf(" DRACON-0000-UNKNOWN "), mutableStateOf("")) }
        assertEquals("subscription_key_not_found", refused.detail)
        assertEquals(null, refreshed().subscription)
    }
}
