package ru.zalsarel.dragonvpn.core.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import kotlin.coroutines.cancellation.CancellationException

class DragonApiImpl(
    private val client: HttpClient,
    private val baseUrl: String,
) : DragonApi {

    override suspend fun checkTelegramLoginStatus(code: String): TelegramLoginStatusResponse {
        return client.get("$baseUrl/v1/desktop/auth/telegram/login-status") {
            // Ktor URL-encodes the code as a query parameter.
            parameter("code", code)
        }.body()
    }

    /**
     * Never throws an Exception to the caller except coroutine cancellation, which is rethrown;
     * any other failure from the request is caught below and dropped.
     */
    override suspend fun logout() {
        // Logout failures are ignored.
        try {
            withAutoRefresh {
                client.post("$baseUrl/v1/desktop/auth/logout") {
                    addAuth()
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) { }
    }

    override suspend fun refresh(): AuthResponse {
        return client.post("$baseUrl/v1/desktop/auth/refresh") {
            addAuth()
        }.body()
    }

}
