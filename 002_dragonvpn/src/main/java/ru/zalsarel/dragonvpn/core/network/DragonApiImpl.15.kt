/*
 * Issues the desktop trial status and activation calls through Ktor, each wrapped so that a 401
 * triggers one token refresh, passes the new token to tokenUpdater, then retries the whole request
 * once.
 */
package ru.zalsarel.dragonvpn.core.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.http.HttpStatusCode

class DragonApiImpl(
    private val client: HttpClient,
    private val baseUrl: String,
    private val tokenUpdater: suspend (String) -> Unit
) : DragonApi {

    override suspend fun trialStatus(): TrialStatusResponse = withAutoRefresh {
        client.get("$baseUrl/v1/desktop/trial/status") {
            addAuth()
        }.body()
    }

    override suspend fun activateTrial(): TrialActivationResponse = withAutoRefresh {
        client.post("$baseUrl/v1/desktop/trial/activate") {
            addAuth()
        }.body()
    }

    // On a 401, refreshes the auth token once and repeats the request; any refresh failure
    // rethrows the original error.
    private suspend fun <T> withAutoRefresh(
        allowRetry: Boolean = true,
        block: suspend () -> T
    ): T {
        return try {
            block()
        } catch (e: ApiException) {
            // Errors other than 401, and any 401 on the retry pass, propagate unchanged.
            if (!allowRetry || e.status != HttpStatusCode.Unauthorized.value) throw e
            val refreshed = try {
                refresh()
            } catch (_: Exception) {
                throw e
            }
            // A null or blank token counts as a failed refresh and rethrows the original 401.
            val newToken = refreshed.token?.takeIf { it.isNotBlank() } ?: run { throw e }
            tokenUpdater(newToken)
            // Passing allowRetry=false caps this at one retry, and re-running the block rebuilds
            // the request after tokenUpdater has run.
            withAutoRefresh(allowRetry = false, block = block)
        }
    }

}
