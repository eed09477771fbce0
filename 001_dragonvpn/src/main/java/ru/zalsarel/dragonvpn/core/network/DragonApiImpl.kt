package ru.zalsarel.dragonvpn.core.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * By default, token updates and invalidation both write the shared DragonApi.currentToken.
 */
class DragonApiImpl(
    private val client: HttpClient,
    private val baseUrl: String,
    private val tokenProvider: () -> String?,
    private val tokenUpdater: suspend (String) -> Unit = { DragonApi.currentToken = it },
    private val authInvalidator: suspend () -> Unit = { DragonApi.currentToken = null },
    private val installationIdProvider: () -> String = { DesktopClientMetadata.create(appVersion = "1.0.35").installationId },
) : DragonApi {

    // Only an ApiException with status 401 or 403 counts as an auth failure; network errors and
    // other exceptions return false, so the stored token is kept.
    private fun shouldInvalidateAuth(exception: Exception): Boolean {
        val apiException = exception as? ApiException ?: return false
        return apiException.status == 401 || apiException.status == 403
    }

    private fun HttpRequestBuilder.addAuth() {
        // When no token is stored, the request goes out without an Authorization header.
        tokenProvider()?.let { headers.append("Authorization", "Bearer $it") }
    }

    // Login and register skip addAuth, because they are the calls that obtain a token.
    override suspend fun login(login: String, password: String): AuthResponse {
        val url = "$baseUrl/v1/desktop/auth/password/login"
        return client.post(url) {
            contentType(ContentType.Application.Json)
            setBody(LoginRequest(login, password))
        }.body()
    }

    override suspend fun register(email: String?, login: String, password: String): AuthResponse {
        val url = "$baseUrl/v1/desktop/auth/password/register"
        return client.post(url) {
            contentType(ContentType.Application.Json)
            setBody(RegisterRequest(email, login, password))
        }.body()
    }

}
