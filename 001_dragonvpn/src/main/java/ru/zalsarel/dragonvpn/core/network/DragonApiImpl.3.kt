package ru.zalsarel.dragonvpn.core.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * baseUrl is joined straight to paths that begin with a slash, so it should carry no trailing
 * slash.
 */
class DragonApiImpl(
    private val client: HttpClient,
    private val baseUrl: String,
) : DragonApi {

    override suspend fun loginTelegram(
        id: Long,
        firstName: String?,
        lastName: String?,
        username: String?,
        photoUrl: String?,
        authDate: Int,
        hash: String,
    ): AuthResponse {
        val response = client.post("$baseUrl/v1/desktop/auth/telegram/login") {
            // The JSON content type lets the client's content negotiation serialize the request
            // object; without it Ktor cannot encode the body.
            contentType(ContentType.Application.Json)
            setBody(
                TelegramLoginRequest(
                    id = id,
                    firstName = firstName,
                    lastName = lastName,
                    username = username,
                    photoUrl = photoUrl,
                    authDate = authDate,
                    hash = hash,
                )
            )
        }
        return response.body<AuthResponse>()
    }

    override suspend fun requestTelegramLoginCode(ttlSeconds: Int): TelegramLoginCodeResponse {
        val response = client.post("$baseUrl/v1/desktop/auth/telegram/login-code") {
            contentType(ContentType.Application.Json)
            // ttlSeconds is sent as given, with no range check here.
            setBody(TelegramLoginCodeRequest(ttlSeconds))
        }
        return response.body<TelegramLoginCodeResponse>()
    }

}
