/*
 * Registers a fresh account, stores its token and runs
 * SessionCoordinator.logoutAndDisconnectIfNeeded with the VPN reported as Connected. The recorded
 * step shows that disconnect ran while the token was still stored, which means before logout.
 * Afterwards the token must be gone locally, and when it is put back the backend answers 401, so
 * the session ended on the server as well.
 */
package ru.zalsarel.dragonvpn.desktop

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import ru.zalsarel.dragonvpn.StandIns
import ru.zalsarel.dragonvpn.core.network.ApiException
import ru.zalsarel.dragonvpn.core.storage.TokenStorage
import ru.zalsarel.dragonvpn.core.vpn.VpnStatus
import ru.zalsarel.dragonvpn.data.AuthRepositoryImpl

/** The shell's Выйти path: disconnect first, then log out at the backend and clear the stored token. */
class LogoutTest {
    @Test
    fun logoutDisconnectsFirstThenEndsTheSessionAndClearsTheToken() = runBlocking {
        val api = StandIns.backendUrl.let { createDragonApi(TokenStorage()) }
        // The nanoTime suffix keeps the login unique across runs against the same backend.
        val token = checkNotNull(api.register(null, "lo-${System.nanoTime()}", "stand-in-password").token)
        TokenStorage().saveTokens(token)
        val steps = mutableListOf<String>()
        SessionCoordinator(
            currentVpnStatus = { VpnStatus.Connected },
            disconnectVpn = { steps += "disconnect with token ${TokenStorage().getSessionToken() == token}" },
            logout = { AuthRepositoryImpl(api, TokenStorage()).logout() },
        ).logoutAndDisconnectIfNeeded().getOrThrow()
        assertEquals(listOf("disconnect with token true"), steps)
        assertNull(TokenStorage().getSessionToken())
        // Restores the old token only to probe the server, then clears it so the storage is not
        // left signed in.
        TokenStorage().saveTokens(token)
        assertEquals(401, assertFailsWith<ApiException> { api.me() }.status)
        TokenStorage().clearTokens()
    }
}
