/*
 * Runs desktop Google sign-in as two caller-supplied steps: fetch an ID token for the configured
 * client ID, then submit it. A blank client ID fails before either step runs.
 */
package ru.zalsarel.dragonvpn.core.auth

import ru.zalsarel.dragonvpn.core.Config

object DesktopGoogleLogin {

    suspend fun <T> login(
        requestIdToken: suspend (clientId: String) -> Result<String>,
        submitIdToken: suspend (idToken: String) -> Result<T>,
    ): Result<T> {
        val clientId = Config.GOOGLE_DESKTOP_CLIENT_ID.trim()
        if (clientId.isBlank()) {
            return Result.failure(Exception("Google Desktop Client ID не настроен"))
        }

        val idTokenResult = requestIdToken(clientId)
        // Non-local return: a failed token request ends login without calling submitIdToken.
        val idToken = idTokenResult.getOrElse {
            return Result.failure(it)
        }

        return submitIdToken(idToken)
    }
}
