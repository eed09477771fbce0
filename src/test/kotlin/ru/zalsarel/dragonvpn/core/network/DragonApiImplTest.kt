package ru.zalsarel.dragonvpn.core.network

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import ru.zalsarel.dragonvpn.StandIns
import ru.zalsarel.dragonvpn.core.storage.TokenStorage
import ru.zalsarel.dragonvpn.desktop.createDragonApi

/** The API client as the app shell creates it, against the backend stand-in. */
class DragonApiImplTest {
    private val storage = TokenStorage()
    private val api = StandIns.backendUrl.let { createDragonApi(storage) }
    private val login = "net-${System.nanoTime()}"

    private suspend fun signUp(): String =
        checkNotNull(api.register(null, login, "password-1").token).also { storage.saveTokens(it) }

    @Test
    fun registersLogsInAndReadsTheAccountAndServers() = runBlocking {
        signUp()
        // Clearing the stored tokens makes the following me() depend on the login token alone.
        storage.clearTokens()
        storage.saveTokens(checkNotNull(api.login(login, "password-1").token))
        assertEquals(login, api.me().user.login)
        assertTrue(api.servers().servers.isNotEmpty())
    }

    @Test
    fun wrongPasswordIsRefusedWithTheMappedMessage() = runBlocking {
        signUp()
        val error = assertFailsWith<ApiException> { api.login(login, "password-2") }
        assertEquals(401, error.status)
        assertEquals("Неверный логин или пароль.", error.message)
    }

    @Test
    fun expiredTokenIsRefreshedSavedAndTheCallRetried() = runBlocking {
        val token = signUp()
        StandIns.control("tokens/expire", """{"login":"$login"}""")
        assertEquals(login, api.me().user.login)
        // The refresh replaced the stored session token, so the old value no longer matches.
        assertNotEquals(token, storage.getSessionToken())
    }

    @Test
    fun revokedSessionIsClearedWhenTheRefreshIsRefused() = runBlocking {
        signUp()
        StandIns.control("tokens/expire", """{"login":"$login","revoke":true}""")
        assertEquals(401, assertFailsWith<ApiException> { api.me() }.status)
        // A refused refresh leaves no session token in storage.
        assertNull(storage.getSessionToken())
    }
}
