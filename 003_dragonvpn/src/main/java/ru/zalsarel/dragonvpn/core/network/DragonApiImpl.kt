/*
 * Wraps a desktop VPN backend's HTTP API: each method posts or gets one endpoint under baseUrl,
 * sends any arguments as a JSON body or query parameter, and decodes the response into a typed
 * DTO. Sign-in, registration and Telegram login-code calls go out without a token. Account, VPN,
 * server, plan, payment, trial and logout calls attach a bearer token and run through
 * withAutoRefresh. On an ApiException with status 401, withAutoRefresh calls refresh, hands the
 * new token to tokenUpdater and repeats the request once. When refresh fails with 401 or 403, or
 * returns a blank token, withAutoRefresh calls authInvalidator.
 */
package ru.zalsarel.dragonvpn.core.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlin.coroutines.cancellation.CancellationException

/**
 * tokenUpdater and authInvalidator default to no-ops. With those defaults a retried request reads
 * the token again from tokenProvider, which only changes if the provider itself changes it.
 */
class DragonApiImpl(
    private val client: HttpClient,
    private val baseUrl: String,
    private val tokenProvider: () -> String?,
    private val tokenUpdater: suspend (String) -> Unit = {},
    private val authInvalidator: suspend () -> Unit = {}
) : DragonApi {

    // When tokenProvider returns null, no Authorization header is added and the request is sent
    // unauthenticated rather than failing locally.
    private fun HttpRequestBuilder.addAuth() {
        tokenProvider()?.let { token ->
            headers.append("Authorization", "Bearer $token")
        }
    }

    // Only an ApiException with status 401 or 403 counts. Network or decoding errors return false,
    // so a transient failure during refresh leaves the session in place.
    private fun shouldInvalidateAuth(exception: Exception): Boolean {
        val status = (exception as? ApiException)?.status
        return status == 401 || status == 403
    }

    // Not wrapped in withAutoRefresh and sends no token, so any failure reaches the caller
    // unchanged.
    override suspend fun login(login: String, password: String): AuthResponse {
        return client.post("$baseUrl/v1/desktop/auth/password/login") {
            contentType(ContentType.Application.Json)
            setBody(LoginRequest(login = login, password = password))
        }.body()
    }

    override suspend fun register(email: String?, login: String, password: String): AuthResponse {
        return client.post("$baseUrl/v1/desktop/auth/password/register") {
            contentType(ContentType.Application.Json)
            setBody(RegisterRequest(email = email, login = login, password = password))
        }.body()
    }

    override suspend fun loginGoogle(credential: String): AuthResponse {
        return client.post("$baseUrl/v1/desktop/auth/google/login") {
            contentType(ContentType.Application.Json)
            setBody(GoogleLoginRequest(credential = credential))
        }.body()
    }

    // All four values are forwarded unchanged in the JSON body; nothing is checked or derived on
    // this side.
    override suspend fun loginGoogleCode(
        code: String,
        redirectUri: String,
        codeVerifier: String,
        state: String
    ): AuthResponse {
        return client.post("$baseUrl/v1/desktop/auth/google/code-login") {
            contentType(ContentType.Application.Json)
            setBody(
                GoogleCodeLoginRequest(
                    code = code,
                    redirectUri = redirectUri,
                    codeVerifier = codeVerifier,
                    state = state
                )
            )
        }.body()
    }

    override suspend fun loginTelegram(
        id: Long,
        firstName: String?,
        lastName: String?,
        username: String?,
        photoUrl: String?,
        authDate: Int,
        hash: String
    ): AuthResponse {
        return client.post("$baseUrl/v1/desktop/auth/telegram/login") {
            contentType(ContentType.Application.Json)
            setBody(
                TelegramLoginRequest(
                    id = id,
                    firstName = firstName,
                    lastName = lastName,
                    username = username,
                    photoUrl = photoUrl,
                    authDate = authDate,
                    hash = hash
                )
            )
        }.body()
    }

    // ttlSeconds is sent as given; no range is enforced here.
    override suspend fun requestTelegramLoginCode(ttlSeconds: Int): TelegramLoginCodeResponse {
        return client.post("$baseUrl/v1/desktop/auth/telegram/login-code") {
            contentType(ContentType.Application.Json)
            setBody(TelegramLoginCodeRequest(ttlSeconds = ttlSeconds))
        }.body()
    }

    // The code travels as a query parameter on an unauthenticated GET.
    override suspend fun checkTelegramLoginStatus(code: String): TelegramLoginStatusResponse {
        return client.get("$baseUrl/v1/desktop/auth/telegram/login-status") {
            parameter("code", code)
        }.body()
    }

    override suspend fun logout() {
        // Every failure but cancellation, including a failed refresh, is swallowed.
        try {
            withAutoRefresh {
                // Going through withAutoRefresh means an expired token is refreshed before logout
                // is sent.
                client.post("$baseUrl/v1/desktop/auth/logout") {
                    addAuth()
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
        }
    }

    // refresh calls the client directly rather than withAutoRefresh. A 401 here therefore
    // propagates to the catch in withAutoRefresh instead of triggering another refresh.
    override suspend fun refresh(): AuthResponse {
        return client.post("$baseUrl/v1/desktop/auth/refresh") {
            addAuth()
        }.body()
    }

    override suspend fun me(): DashboardResponse {
        return withAutoRefresh {
            client.get("$baseUrl/v1/desktop/me") {
                addAuth()
            }.body()
        }
    }

    override suspend fun vpnAccount(): VpnDto {
        return withAutoRefresh {
            client.get("$baseUrl/v1/desktop/vpn/account") {
                addAuth()
            }.body()
        }
    }

    override suspend fun syncVpn(): VpnDto {
        return withAutoRefresh {
            client.post("$baseUrl/v1/desktop/vpn/sync") {
                addAuth()
            }.body()
        }
    }

    override suspend fun vlessLink(): LinkResponse {
        return withAutoRefresh {
            client.get("$baseUrl/v1/desktop/vpn/vless-link") {
                addAuth()
            }.body()
        }
    }

    override suspend fun singboxConfig(): SingboxConfigResponse {
        return withAutoRefresh {
            client.get("$baseUrl/v1/desktop/vpn/singbox-config") {
                addAuth()
            }.body()
        }
    }

    override suspend fun servers(): ServersResponse {
        return withAutoRefresh {
            client.get("$baseUrl/v1/desktop/servers") {
                addAuth()
            }.body()
        }
    }

    override suspend fun selectServer(serverId: Long): SelectServerResponse {
        return withAutoRefresh {
            // serverId is placed directly in the path, for example 42 gives servers/42/select.
            client.post("$baseUrl/v1/desktop/servers/$serverId/select") {
                addAuth()
            }.body()
        }
    }

    override suspend fun plans(): PlansResponse {
        return withAutoRefresh {
            client.get("$baseUrl/v1/desktop/plans") {
                addAuth()
            }.body()
        }
    }

    // On a 401 retry the whole lambda runs again, so the same CreatePaymentRequest body is sent a
    // second time with the new token.
    override suspend fun createPayment(planCode: String): PaymentSessionResponse {
        return withAutoRefresh {
            client.post("$baseUrl/v1/desktop/payments/create") {
                addAuth()
                contentType(ContentType.Application.Json)
                setBody(CreatePaymentRequest(planCode = planCode))
            }.body()
        }
    }

    override suspend fun trialStatus(): TrialStatusResponse {
        return withAutoRefresh {
            client.get("$baseUrl/v1/desktop/trial/status") {
                addAuth()
            }.body()
        }
    }

    override suspend fun activateTrial(): TrialActivationResponse {
        return withAutoRefresh {
            client.post("$baseUrl/v1/desktop/trial/activate") {
                addAuth()
            }.body()
        }
    }

    // On a 401, refreshes the token once and repeats the request; otherwise rethrows the original error.
    private suspend fun <T> withAutoRefresh(
        allowRetry: Boolean = true,
        request: suspend () -> T
    ): T {
        // Only ApiException is caught. Other exceptions from request, including cancellation, pass
        // straight through.
        return try {
            request()
        } catch (exception: ApiException) {
            // A 403 or 500 is rethrown untouched. On the repeated attempt allowRetry is false, so
            // a second 401 is thrown without another refresh, which limits each call to one
            // refresh.
            if (!allowRetry || exception.status != 401) {
                throw exception
            }
            val refreshed = try {
                refresh()
            } catch (refreshError: Exception) {
                // A refresh answered with 401 or 403 clears the session. In every failure path the
                // original request's exception is rethrown, not refreshError.
                if (shouldInvalidateAuth(refreshError)) {
                    authInvalidator()
                }
                throw exception
            }
            val token = refreshed.token
            // A null or blank token counts as a failed refresh; nothing is stored, the session is
            // invalidated and the original 401 is rethrown.
            if (!token.isNullOrBlank()) {
                tokenUpdater(token)
                // The retry re-runs the same lambda, so addAuth reads tokenProvider again when the
                // request is rebuilt.
                withAutoRefresh(allowRetry = false, request = request)
            } else {
                authInvalidator()
                throw exception
            }
        }
    }
}
