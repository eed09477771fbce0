/*
 * Runs one Google authorisation-code sign-in through the system browser with PKCE S256 and a
 * loopback redirect. Each instance draws a random verifier and state once, so one instance serves
 * one attempt. requestCode binds a loopback socket on a free port, sets redirectUri from it,
 * builds the consent URL, opens it and waits for the redirect through readCallback. The redirect
 * is accepted only after the error, state and code checks below pass. The HTML pages are what the
 * browser shows once the redirect has been read.
 */
package ru.zalsarel.dragonvpn.core.auth

import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import ru.zalsarel.dragonvpn.core.logging.SafeLogger
import ru.zalsarel.dragonvpn.core.support.ExternalNavigator

/**
 * One Google sign-in in the system browser: the authorisation URL with PKCE and state, the loopback
 * redirect read by [readCallback] and the page the browser shows afterwards.
 */
class OAuthHandler(
    private val openUrl: (String) -> Result<Unit> = ExternalNavigator::openUrl,
    private val onBrowserError: (Throwable) -> Unit = {},
) {
    // requestCode accepts a callback only if error is null, state equals this handler's state and
    // code is set.
    data class Callback(
        val code: String?,
        val state: String,
        val error: String?,
        val errorDescription: String?,
    )

    // 32 random bytes in unpadded base64url give 43 characters, the shortest verifier length PKCE
    // allows; it stays public so the code can later be exchanged with it.
    val codeVerifier: String = randomUrlSafe(32)
    // 16 random bytes give a 22-character value that the redirect must echo back.
    val state: String = randomUrlSafe(16)
    // Stays empty until requestCode has bound the socket, and authorizationUrl reads it.
    var redirectUri: String = ""
        private set

    fun successPageHtml(): String = page("Вход выполнен", "Можно закрыть эту вкладку и вернуться в приложение.")

    fun errorPageHtml(): String = page("Вход не выполнен", "Google не подтвердил вход. Вернитесь в приложение и попробуйте ещё раз.")

    /**
     * Opens Google's consent page for [clientId] and returns the code of the loopback redirect. A browser
     * that does not open is reported to onBrowserError while the redirect is still awaited.
     */
    suspend fun requestCode(clientId: String): Result<String> = runCatching {
        // A refused acquire becomes the Result failure through getOrThrow; use closes the guard
        // once the socket block has finished, whether it succeeded or threw.
        GoogleOAuthAttemptGuard.acquire().getOrThrow().use {
            // Port 0 lets the system pick a free port; the socket listens only on the loopback
            // address with a backlog of 1.
            ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { socket ->
                socket.soTimeout = CALLBACK_TIMEOUT_MS
                // This must be set before authorizationUrl runs, because that method puts it into
                // the URL.
                redirectUri = "http://127.0.0.1:${socket.localPort}/"
                val url = authorizationUrl(clientId)
                // A browser that fails to open does not stop the attempt; the URL is logged and
                // the wait below still runs until the timeout.
                openUrl(url).onFailure {
                    SafeLogger.warn(TAG, "Browser did not open; authorization URL: $url")
                    onBrowserError(it)
                }
                val callback = try {
                    coroutineScope {
                        // accept() does not see cancellation; closing the socket ends it.
                        val closeOnCancel = launch { try { awaitCancellation() } finally { socket.close() } }
                        // Cancelling closeOnCancel also closes the socket on a normal return;
                        // without that cancel, coroutineScope would wait on awaitCancellation
                        // forever.
                        try { readCallback(socket, this@OAuthHandler) } finally { closeOnCancel.cancel() }
                    }
                } catch (_: SocketTimeoutException) {
                    // soTimeout makes a wait longer than 300000 ms (5 minutes) end with this
                    // message.
                    throw Exception("Вход через Google не завершён вовремя. Попробуйте ещё раз.")
                }
                // The checks run in order: provider error first, then a state that does not match
                // this attempt, then a missing code; the non-null code is the value the block
                // returns.
                check(callback.error == null) { "Google отклонил вход: ${callback.errorDescription ?: callback.error}" }
                check(callback.state == state) { "Ответ Google не относится к этому входу. Попробуйте ещё раз." }
                checkNotNull(callback.code) { "Google не вернул код авторизации." }
            }
        }
    }

    private fun authorizationUrl(clientId: String): String {
        // The challenge is the unpadded base64url SHA-256 of the ASCII verifier, which is always
        // 43 characters.
        val challenge = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(codeVerifier.toByteArray(Charsets.US_ASCII)))
        val params = listOf(
            "client_id" to clientId,
            "redirect_uri" to redirectUri,
            "response_type" to "code",
            "scope" to "openid email profile",
            "code_challenge" to challenge,
            "code_challenge_method" to "S256",
            "state" to state,
        )
        // Only the values are URL-encoded; URLEncoder turns the scope's spaces into '+'.
        return AUTHORIZATION_ENDPOINT + "?" + params.joinToString("&") { (name, value) ->
            "$name=${URLEncoder.encode(value, Charsets.UTF_8)}"
        }
    }

    private fun page(title: String, text: String): String =
        "<!DOCTYPE html><html lang=\"ru\"><head><meta charset=\"utf-8\"><title>$title</title></head>" +
            "<body style=\"font-family:sans-serif;text-align:center;margin-top:80px\"><h1>$title</h1><p>$text</p></body></html>"

    private companion object {
        const val TAG = "OAuthHandler"
        const val AUTHORIZATION_ENDPOINT = "https://accounts.google.com/o/oauth2/v2/auth"
        /**
         * 5 × 60 × 1000 = 300000 ms.
         */
        const val CALLBACK_TIMEOUT_MS = 5 * 60 * 1000
        private val random = SecureRandom()

        fun randomUrlSafe(bytes: Int): String =
            Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))
    }
}
