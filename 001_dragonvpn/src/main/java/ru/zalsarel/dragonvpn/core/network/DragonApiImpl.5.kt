package ru.zalsarel.dragonvpn.core.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

class DragonApiImpl(
    private val client: HttpClient,
    private val baseUrl: String,
) : DragonApi {

    /**
     * Unlike the other calls, this one adds no auth and is not wrapped in withAutoRefresh, so it
     * works without an existing session.
     */
    override suspend fun loginWithKey(key: String): AuthResponse =
        client.post("$baseUrl/v1/mobile/auth/key") {
            // The JSON content type tells the client to serialize the request body as JSON.
            contentType(ContentType.Application.Json)
            setBody(KeyLoginRequest(key))
        }.body()

    override suspend fun createTelegramAccountLink(): TelegramLoginCodeResponse =
        withAutoRefresh {
            client.post("$baseUrl/v1/mobile/auth/telegram/link-code") {
                addAuth()
                contentType(ContentType.Application.Json)
                setBody(TelegramLoginCodeRequest(900))
            }.body()
        }

    override suspend fun telegramAccountStatus(code: String): TelegramAccountStatusResponse =
        withAutoRefresh {
            client.get("$baseUrl/v1/mobile/auth/telegram/status") {
                addAuth()
                // Ktor URL-encodes the code as a query parameter instead of placing it in the
                // path.
                parameter("code", code)
            }.body()
        }

}
