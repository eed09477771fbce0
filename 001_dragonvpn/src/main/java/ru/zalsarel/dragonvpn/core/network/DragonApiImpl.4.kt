package ru.zalsarel.dragonvpn.core.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post

/**
 * Paths are appended with a leading slash, so baseUrl should not end with one.
 */
class DragonApiImpl(
    private val client: HttpClient,
    private val baseUrl: String
) : DragonApi {

    /**
     * Sent without addAuth; the login code travels only as a query parameter.
     */
    override suspend fun checkTelegramLoginStatus(code: String): TelegramLoginStatusResponse =
        client.get("$baseUrl/v1/desktop/auth/telegram/login-status") {
            parameter("code", code)
        }.body()

    override suspend fun logout() {
        try {
            withAutoRefresh { client.post("$baseUrl/v1/desktop/auth/logout") { addAuth(this) } }
        } catch (e: Exception) {
            // Failures of the server-side logout request are ignored.
        }
    }

    /**
     * Unlike logout, this call is not wrapped in withAutoRefresh.
     */
    override suspend fun refresh(): AuthResponse =
        client.post("$baseUrl/v1/desktop/auth/refresh") { addAuth(this) }.body()

}
