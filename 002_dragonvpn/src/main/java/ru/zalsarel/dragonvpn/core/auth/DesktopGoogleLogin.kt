/*
 * Runs a Google sign-in in two caller-supplied steps. It first obtains an ID token for the
 * configured desktop client ID, then submits that token. A blank client ID, or the first step's
 * failure, is returned unchanged without calling the second step.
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
        return requestIdToken(clientId).fold(
            onSuccess = { idToken ->
                submitIdToken(idToken)
            },
            onFailure = { failure ->
                Result.failure(failure)
            },
        )
    }
}
