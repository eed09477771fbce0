package ru.zalsarel.dragonvpn.core.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

class DragonApiImpl(
    private val client: HttpClient,
    private val baseUrl: String
) : DragonApi {

    /**
     * Sent without addAuth, unlike the key call below, and not wrapped in withAutoRefresh.
     */
    override suspend fun startPasswordReset(email: String, redirectPath: String?): PasswordResetStartResponse =
        client.post("$baseUrl/v1/auth/email/start") {
            // Declares a JSON body so the client serializes the request object as JSON.
            contentType(ContentType.Application.Json)
            setBody(PasswordResetStartRequest(email = email, redirectPath = redirectPath))
        }.body()

    /**
     * The whole request is built inside withAutoRefresh, including addAuth.
     */
    override suspend fun protectKeyWithPassword(payload: KeyPasswordProtectionRequest): AuthResponse =
        withAutoRefresh {
            client.post("$baseUrl/v1/mobile/auth/key/password") {
                addAuth()
                contentType(ContentType.Application.Json)
                setBody(payload)
            }.body()
        }

}
