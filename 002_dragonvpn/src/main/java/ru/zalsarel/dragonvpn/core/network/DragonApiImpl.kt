/*
 * Posts password login and registration requests as JSON to paths under baseUrl on a Ktor
 * HttpClient and decodes each reply as AuthResponse. The token provider, updater and invalidator
 * are injected as lambdas, and the last two default to doing nothing.
 */
package ru.zalsarel.dragonvpn.core.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType

class DragonApiImpl(
    private val client: HttpClient,
    private val baseUrl: String,
    private val tokenProvider: () -> String?,
    private val tokenUpdater: suspend (String?) -> Unit = { },
    private val authInvalidator: suspend () -> Unit = { },
) : DragonApi {

    // Unauthorized or forbidden API responses mean the stored auth is no longer valid.
    private fun shouldInvalidateAuth(exception: Exception): Boolean {
        // Any exception that is not an ApiException yields false, so only 401 and 403 statuses
        // count.
        val e = exception as? ApiException ?: return false
        return e.status == 401 || e.status == 403
    }

    private fun HttpRequestBuilder.addAuth() {
        // When the provider returns null, no Authorization header is added; a token "abc" becomes
        // "Bearer abc".
        tokenProvider()?.let { token ->
            headers.append(HttpHeaders.Authorization, "Bearer $token")
        }
    }

    // -- Authentication --
    override suspend fun login(login: String, password: String): AuthResponse =
        client.post("$baseUrl/v1/desktop/auth/password/login") {
            // Login does not call addAuth, so it is sent without a token.
            contentType(ContentType.Application.Json)
            setBody(LoginRequest(login, password))
        }.body()

    override suspend fun register(email: String?, login: String, password: String): AuthResponse =
        client.post("$baseUrl/v1/desktop/auth/password/register") {
            contentType(ContentType.Application.Json)
            // A null email is passed into RegisterRequest as is.
            setBody(RegisterRequest(email, login, password))
        }.body()
}
