package ru.zalsarel.dragonvpn.core.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * baseUrl should carry no trailing slash, since each path starts with "/".
 */
class DragonApiImpl(
    private val client: HttpClient,
    private val baseUrl: String
) : DragonApi {
    override suspend fun loginGoogle(credential: String): AuthResponse = client.post(
        urlString = "$baseUrl/v1/desktop/auth/google/login",
    ) {
        // The request object is only turned into JSON because this content type is set.
        contentType(ContentType.Application.Json)
        setBody(GoogleLoginRequest(credential = credential))
    }.body()

    /**
     * The code, verifier and redirect URI must match the authorization request, as OAuth PKCE
     * requires.
     */
    override suspend fun loginGoogleCode(
        code: String,
        redirectUri: String,
        codeVerifier: String,
        state: String,
    ): AuthResponse = client.post(
        urlString = "$baseUrl/v1/desktop/auth/google/code-login",
    ) {
        contentType(ContentType.Application.Json)
        setBody(
            GoogleCodeLoginRequest(
                code = code,
                redirectUri = redirectUri,
                codeVerifier = codeVerifier,
                state = state,
            )
        )
    }.body()

}
