package ru.zalsarel.dragonvpn.core.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import java.security.MessageDigest

class DragonApiImpl(
    private val client: HttpClient,
    private val baseUrl: String,
    private val tokenUpdater: suspend (String) -> Unit,
    private val installationIdProvider: () -> String,
) : DragonApi {
    override suspend fun activateTrial(): TrialActivationResponse = withAutoRefresh {
        client.post("$baseUrl/v1/desktop/trial/activate") { addAuth() }.body()
    }

    override suspend fun trialStatus(): TrialStatusResponse = withAutoRefresh {
        client.get("$baseUrl/v1/desktop/trial/status") { addAuth() }.body()
    }

    // On a 401, refreshes the token once, stores it and repeats the request without further retries.
    private suspend fun <T> withAutoRefresh(allowRetry: Boolean = true, request: suspend () -> T): T {
        val first = try {
            return request()
        } catch (error: ApiException) {
            error
        }
        if (!allowRetry || first.status != 401) throw first
        // If the refresh fails or gives a blank token, the original 401 is thrown rather than the
        // refresh error.
        val refreshed = try {
            refresh()
        } catch (_: Exception) {
            throw first
        }
        val freshToken = refreshed.token?.takeIf { it.isNotBlank() } ?: throw first
        tokenUpdater(freshToken)
        // Passing allowRetry = false makes a second 401 rethrow instead of refreshing again, so
        // the recursion ends after one retry.
        return withAutoRefresh(allowRetry = false, request = request)
    }

    private fun String.toLiveOpsApiLocale(): String =
        if (equals("ru", ignoreCase = true)) "ru" else "en"

    private fun installationIdHash(): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(installationIdProvider().toByteArray(Charsets.UTF_8))
        // Masking with 0xff stops negative bytes from sign-extending, so each byte gives two hex
        // digits and the SHA-256 hash is 64 characters.
        return digest.joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
    }
}
