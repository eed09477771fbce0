package ru.zalsarel.dragonvpn.core.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

// Google sign-in calls: one posts a Google credential, the other posts a Google
// authorization code with its redirect URI, code verifier and state. Both send
// a JSON request to the API and return the parsed AuthResponse.
class DragonApiImpl(
    private val client: HttpClient,
    private val baseUrl: String,
) : DragonApi {

    override suspend fun loginGoogle(credential: String): AuthResponse {
        // baseUrl is joined as-is, so a trailing slash would give a double slash in the path.
        return client.post("$baseUrl/v1/desktop/auth/google/login") {
            // The JSON content type lets content negotiation serialize the request object; without
            // it setBody has no converter for this class.
            contentType(ContentType.Application.Json)
            setBody(GoogleLoginRequest(credential))
        }.body<AuthResponse>()
    }

    override suspend fun loginGoogleCode(code: String, redirectUri: String, codeVerifier: String, state: String): AuthResponse {
        return client.post("$baseUrl/v1/desktop/auth/google/code-login") {
            contentType(ContentType.Application.Json)
            // The verifier must be the one whose challenge started this authorization.
            setBody(GoogleCodeLoginRequest(code = code, redirectUri = redirectUri, codeVerifier = codeVerifier, state = state))
        }.body<AuthResponse>()
    }

}
