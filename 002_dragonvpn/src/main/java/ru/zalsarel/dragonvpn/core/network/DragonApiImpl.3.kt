/*
 * Sends Telegram login requests to the backend as JSON POSTs and decodes each reply into a
 * response type, relying on the shared client to serialize request and response bodies.
 */
package ru.zalsarel.dragonvpn.core.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * Ktor-based implementation of [DragonApi].
 * The Telegram login calls send their request as JSON and decode the response body.
 */
class DragonApiImpl(
    private val client: HttpClient,
    private val baseUrl: String
) : DragonApi {

    override suspend fun loginTelegram(
        id: Long,
        firstName: String?,
        lastName: String?,
        username: String?,
        photoUrl: String?,
        authDate: Int,
        hash: String
    ): AuthResponse {
        // The path is appended straight to baseUrl, so a baseUrl ending in a slash gives a double
        // slash.
        return client.post("$baseUrl/v1/desktop/auth/telegram/login") {
            contentType(ContentType.Application.Json)
            // Arguments are positional, so their order must match the request class's constructor.
            setBody(TelegramLoginRequest(id, firstName, lastName, username, photoUrl, authDate, hash))
        }.body()
    }

    override suspend fun requestTelegramLoginCode(ttlSeconds: Int): TelegramLoginCodeResponse {
        return client.post("$baseUrl/v1/desktop/auth/telegram/login-code") {
            contentType(ContentType.Application.Json)
            // ttlSeconds is sent as given; no range check happens here.
            setBody(TelegramLoginCodeRequest(ttlSeconds))
        }.body()
    }

}
