/*
 * Sends each client API call as a Ktor HTTP request against baseUrl and decodes the JSON reply
 * into the matching response type. Sign-in, sign-up, password-reset and Telegram login-code calls
 * go out without credentials. Most other calls attach a bearer token, read from tokenProvider
 * while the request is built, and run inside withAutoRefresh. On a 401, withAutoRefresh calls
 * refresh, hands the new token to tokenUpdater and runs the same lambda again, so each lambda must
 * build its request from scratch. A failed refresh, or one that returns an empty token, can clear
 * the session through authInvalidator. Home-gateway calls identify the device by a SHA-256 hex
 * hash of the installation id.
 */
package ru.zalsarel.dragonvpn.core.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import java.security.MessageDigest
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.json.JsonElement
import ru.zalsarel.dragonvpn.client.AccountSnapshot
import ru.zalsarel.dragonvpn.client.ClientEndpoints
import ru.zalsarel.dragonvpn.client.ClubDashboardSnapshot
import ru.zalsarel.dragonvpn.client.ClubProfileUpdate
import ru.zalsarel.dragonvpn.client.ClubVoteRequest
import ru.zalsarel.dragonvpn.client.LiveOpsClaimReceipt
import ru.zalsarel.dragonvpn.client.LiveOpsClaimResponse
import ru.zalsarel.dragonvpn.client.LiveOpsInboxItemResponse
import ru.zalsarel.dragonvpn.client.LiveOpsInboxItemSnapshot
import ru.zalsarel.dragonvpn.client.LiveOpsInboxPage
import ru.zalsarel.dragonvpn.client.LiveOpsPreferencesSnapshot
import ru.zalsarel.dragonvpn.client.LiveOpsSnapshot
import ru.zalsarel.dragonvpn.client.ReferralLeaderboardSnapshot
import ru.zalsarel.dragonvpn.client.SupportTicketCreate
import ru.zalsarel.dragonvpn.client.SupportTicketList
import ru.zalsarel.dragonvpn.client.SupportTicketReply
import ru.zalsarel.dragonvpn.client.SupportTicketSnapshot

/**
 * Реализация [DragonApi] поверх Ktor HttpClient.
 *
 * Защищённые вызовы добавляют авторизацию через addAuth и выполняются внутри withAutoRefresh.
 * By default, token updates and invalidation both write the shared DragonApi.currentToken.
 */
@Suppress("TooManyFunctions")
class DragonApiImpl(
    private val client: HttpClient,
    private val baseUrl: String,
    private val tokenProvider: () -> String?,
    private val tokenUpdater: suspend (String) -> Unit = { DragonApi.currentToken = it },
    private val authInvalidator: suspend () -> Unit = { DragonApi.currentToken = null },
    private val installationIdProvider: () -> String = { DesktopClientMetadata.create(versionName = "1.0.35").installationId },
) : DragonApi {

    // Decides whether a failed refresh should end the session. It returns true only for an
    // ApiException with status 401 or 403. Network errors, decoding errors and other statuses
    // return false, so a temporary outage does not log the user out.
    private fun shouldInvalidateAuth(exception: Exception): Boolean {
        val apiException = exception as? ApiException ?: return false
        return apiException.status == 401 || apiException.status == 403
    }

    // Reads the token on every call. If tokenProvider returns null, no Authorization header is
    // added and the request is sent unauthenticated. The retry in withAutoRefresh only sends the
    // new token if tokenProvider reads the same store that tokenUpdater writes.
    private fun HttpRequestBuilder.addAuth() {
        tokenProvider()?.let { headers.append("Authorization", "Bearer $it") }
    }

    // The call is not wrapped in withAutoRefresh, because there is no session to refresh yet.
    // Error statuses reach the caller directly.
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
    // The member extension and this plain function both compile to a JVM method that takes one
    // HttpRequestBuilder. The JvmName gives them different JVM names so they do not clash. The two
    // forms behave the same.
    @JvmName("addAuthTo")
    private fun addAuth(builder: HttpRequestBuilder) = builder.addAuth()

    // Sends a Google credential string with no Authorization header. The AuthResponse it returns
    // carries the token the caller stores.
    override suspend fun loginGoogle(credential: String): AuthResponse = client.post(
        urlString = "$baseUrl/v1/desktop/auth/google/login",
    ) {
        contentType(ContentType.Application.Json)
        setBody(GoogleLoginRequest(credential = credential))
    }.body()

    // Completes a Google authorization-code sign-in. It forwards the code, the redirect URI, the
    // PKCE code verifier and the state value unchanged. Any check of them happens on the server.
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

    // Forwards the Telegram login widget fields as they were received, including the signature
    // hash and authDate. Nullable profile fields are sent as given, so they can be absent or null.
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

    // Asks the server for a Telegram sign-in code that stays valid for ttlSeconds. The caller then
    // polls checkTelegramLoginStatus with that code.
    override suspend fun requestTelegramLoginCode(ttlSeconds: Int): TelegramLoginCodeResponse {
        val response = client.post("$baseUrl/v1/desktop/auth/telegram/login-code") {
            contentType(ContentType.Application.Json)
            setBody(TelegramLoginCodeRequest(ttlSeconds))
        }
        return response.body<TelegramLoginCodeResponse>()
    }

    // An unauthenticated GET that sends the code as a query parameter. It is meant to be polled
    // until the server reports the login outcome.
    override suspend fun checkTelegramLoginStatus(code: String): TelegramLoginStatusResponse =
        client.get("$baseUrl/v1/desktop/auth/telegram/login-status") {
            parameter("code", code)
        }.body()

    // Performs a best-effort server logout. A failed request is swallowed, and this method does
    // not clear the locally stored token itself.
    override suspend fun logout() {
        try {
            withAutoRefresh { client.post("$baseUrl/v1/desktop/auth/logout") { addAuth(this) } }
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the general catch. Otherwise a cancelled coroutine
            // would be treated as an ignored logout failure and keep running.
            throw e
        } catch (e: Exception) {
            // Failures of the server-side logout request are ignored.
        }
    }

    // Sends the current token to get a new one. It is deliberately not wrapped in withAutoRefresh.
    // withAutoRefresh calls this method, and wrapping it would make a 401 here start another
    // refresh.
    override suspend fun refresh(): AuthResponse =
        client.post("$baseUrl/v1/desktop/auth/refresh") { addAuth(this) }.body()

    // Exchanges a subscription key for a session without prior authorization.
    override suspend fun loginWithKey(key: String): AuthResponse =
        client.post("$baseUrl/v1/mobile/auth/key") {
            contentType(ContentType.Application.Json)
            setBody(KeyLoginRequest(key))
        }.body()

    override suspend fun createTelegramAccountLink(): TelegramLoginCodeResponse =
        withAutoRefresh {
            client.post("$baseUrl/v1/mobile/auth/telegram/link-code") {
                addAuth()
                contentType(ContentType.Application.Json)
                // This is the same request type that requestTelegramLoginCode fills from
                // ttlSeconds. Here the link code is requested with a fixed 900 seconds, which is
                // 15 minutes.
                setBody(TelegramLoginCodeRequest(900))
            }.body()
        }

    override suspend fun telegramAccountStatus(code: String): TelegramAccountStatusResponse =
        withAutoRefresh {
            client.get("$baseUrl/v1/mobile/auth/telegram/status") {
                addAuth()
                parameter("code", code)
            }.body()
        }

    override suspend fun claimSubscriptionKey(
        key: String,
        strategy: String?,
    ): SubscriptionKeyClaimResponse = withAutoRefresh {
        client.post("$baseUrl/v1/subscription-keys/claim") {
            addAuth()
            // The claim request also carries a fixed client-type header with the value "desktop",
            // sent next to the bearer token.
            header("X-Dracon-Client", "desktop")
            contentType(ContentType.Application.Json)
            setBody(SubscriptionKeyClaimRequest(key, strategy))
        }.body()
    }

    override suspend fun guestKeyCabinet(): GuestKeyCabinetResponse = withAutoRefresh {
        val response = client.get("$baseUrl/v1/mobile/key-cabinet") {
            addAuth()
        }
        response.body<GuestKeyCabinetResponse>()
    }

    // Binds the current key-based account to a Google credential. It uses the same request body as
    // Google sign-in, but adds the caller's token.
    override suspend fun protectKeyWithGoogle(
        credential: String,
    ): KeyGoogleProtectionResponse = withAutoRefresh {
        client.post("$baseUrl/v1/mobile/auth/key/google") {
            addAuth()
            contentType(ContentType.Application.Json)
            setBody(GoogleLoginRequest(credential))
        }.body()
    }

    // Starts a password reset by email without authentication. redirectPath is sent as given, and
    // may be null.
    override suspend fun startPasswordReset(email: String, redirectPath: String?): PasswordResetStartResponse =
        client.post("$baseUrl/v1/auth/email/start") {
            contentType(ContentType.Application.Json)
            setBody(PasswordResetStartRequest(email = email, redirectPath = redirectPath))
        }.body()

    // Posts the caller-built payload as is. The reply is a full AuthResponse, so the caller may
    // have to store a new token from it.
    override suspend fun protectKeyWithPassword(payload: KeyPasswordProtectionRequest): AuthResponse =
        withAutoRefresh {
            client.post("$baseUrl/v1/mobile/auth/key/password") {
                addAuth()
                contentType(ContentType.Application.Json)
                setBody(payload)
            }.body()
        }

    // Account merge calls: reading the merge status, executing a merge and cancelling one.
    // Each request is authorized and wrapped in withAutoRefresh.
    override suspend fun accountMergeStatus(): AccountMergeStatusResponse = withAutoRefresh {
        client.get("$baseUrl/v1/account-merge/status") { addAuth() }.body()
    }

    // keepAccountId picks which of the accounts being merged survives. The value is sent unchecked
    // in the JSON body.
    override suspend fun executeAccountMerge(keepAccountId: Long): AccountMergeExecuteResponse = withAutoRefresh {
        client.post("$baseUrl/v1/account-merge/execute") {
            addAuth()
            contentType(ContentType.Application.Json)
            setBody(AccountMergeExecuteRequest(keepAccountId = keepAccountId))
        }.body()
    }

    override suspend fun cancelAccountMerge(): BooleanResponse = withAutoRefresh {
        client.post("$baseUrl/v1/account-merge/cancel") { addAuth() }.body()
    }

    // Uses the HTTP DELETE method. The success flag comes back in a BooleanResponse, not as the
    // status code alone.
    override suspend fun deleteAccount(): BooleanResponse = withAutoRefresh { client.delete("$baseUrl/v1/mobile/auth/delete") { addAuth() }.body() }
    override suspend fun pendingConsents(): List<PolicyConsentStatus> = withAutoRefresh { client.get("$baseUrl/v1/me/consents") { addAuth() }.body() }
    override suspend fun recordConsents(types: List<String>): BooleanResponse = withAutoRefresh {
        client.post("$baseUrl/v1/me/consents") {
            addAuth()
            contentType(ContentType.Application.Json)
            // The body is serialized from a one-entry map, so the JSON is an object with a single
            // "types" array of the consent type strings.
            setBody(mapOf("types" to types))
        }.body()
    }
    override suspend fun me(): DashboardResponse = withAutoRefresh { client.get("$baseUrl/v1/desktop/me") { addAuth() }.body() }

    // Endpoint calls for the account snapshot, the club dashboard and the referral leaderboard.
    // Each one runs its request through withAutoRefresh and attaches authorization to the request.
    override suspend fun clientSnapshot(): AccountSnapshot = withAutoRefresh {
        client.get("$baseUrl/v1/client/me") {
            addAuth()
        }.body()
    }

    override suspend fun club(): ClubDashboardSnapshot = withAutoRefresh {
        client.get("$baseUrl/v1/club/me") {
            addAuth()
        }.body()
    }

    override suspend fun referralLeaderboard(period: String, limit: Int): ReferralLeaderboardSnapshot = withAutoRefresh {
        client.get("$baseUrl/v1/referrals/leaderboard") {
            addAuth()
            parameter("period", period)
            // Keeps the limit inside 1..50 before sending it. For example, 0 becomes 1, 200
            // becomes 50 and 20 stays 20.
            parameter("limit", limit.coerceIn(1, 50))
        }.body()
    }

    // Club update calls: each sends an authorized JSON request and decodes the
    // dashboard snapshot, with automatic token refresh around the call.
    override suspend fun updateClubProfile(payload: ClubProfileUpdate): ClubDashboardSnapshot = withAutoRefresh {
        // Builds the request by hand instead of using a client.put helper. Because this happens
        // inside the lambda, a retry after refresh builds a new builder with the new token.
        val url = "$baseUrl/v1/club/me"
        val request = HttpRequestBuilder().apply {
            url(url)
            addAuth()
            contentType(ContentType.Application.Json)
            setBody(payload)
            method = HttpMethod.Put
        }
        // Executes the prepared builder on the shared client. The response is decoded as a
        // dashboard snapshot just like the helper-based calls.
        val response = HttpStatement(request, client).execute()
        response.body<ClubDashboardSnapshot>()
    }

    // A null statusCode is still sent in the JSON body, and the server reads it as the requested
    // admin status.
    override suspend fun updateClubAdminStatus(statusCode: String?): ClubDashboardSnapshot = withAutoRefresh {
        val url = "$baseUrl/v1/club/me/admin-status"
        val request = HttpRequestBuilder().apply {
            url(url)
            addAuth()
            contentType(ContentType.Application.Json)
            setBody(ClubAdminStatusRequest(statusCode = statusCode))
            method = HttpMethod.Post
        }
        val response = HttpStatement(request, client).execute()
        response.body<ClubDashboardSnapshot>()
    }

    // The vote path comes from ClientEndpoints and is appended to baseUrl. The country code goes
    // in the JSON body.
    override suspend fun voteClubCountry(countryCode: String): ClubDashboardSnapshot = withAutoRefresh {
        client.post(baseUrl + ClientEndpoints.clubVote()) {
            addAuth(this)
            contentType(ContentType.Application.Json)
            setBody(ClubVoteRequest(countryCode))
        }.body()
    }
    override suspend fun claimClubAchievement(code: String): ClubDashboardSnapshot = withAutoRefresh {
        client.post(baseUrl + ClientEndpoints.clubAchievement(code)) { addAuth(this) }.body()
    }
    override suspend fun verifyClubTelegram(): ClubDashboardSnapshot = withAutoRefresh {
        client.post(baseUrl + "/v1/club/me/telegram-community/verify") { addAuth(this) }.body()
    }

    override suspend fun supportTickets(): SupportTicketList = withAutoRefresh {
        client.get("$baseUrl/v1/support/tickets") {
            addAuth()
        }.body()
    }

    override suspend fun supportTicket(id: Long): SupportTicketSnapshot = withAutoRefresh {
        client.get(baseUrl + ClientEndpoints.supportTicket(id)) {
            addAuth()
        }.body()
    }

    override suspend fun createSupportTicket(payload: SupportTicketCreate): SupportTicketSnapshot =
        withAutoRefresh {
            client.post("$baseUrl/v1/support/tickets") {
                addAuth()
                contentType(ContentType.Application.Json)
                setBody(payload)
            }.body()
        }

    override suspend fun replySupportTicket(id: Long, message: String): SupportTicketSnapshot =
        withAutoRefresh {
            client.post(baseUrl + ClientEndpoints.supportMessages(id)) {
                addAuth()
                contentType(ContentType.Application.Json)
                setBody(SupportTicketReply(message))
            }.body()
        }

    override suspend fun closeSupportTicket(id: Long): SupportTicketSnapshot =
        withAutoRefresh {
            client.post(baseUrl + ClientEndpoints.supportClose(id)) {
                addAuth()
            }.body()
        }

    override suspend fun supportRepair(): SupportRepairResponse = withAutoRefresh {
        client.post(baseUrl + "/v1/support/repair") { addAuth() }.body()
    }

    // The locale is normalized before sending, so the server only ever receives "ru" or "en".
    override suspend fun liveOpsSnapshot(locale: String): LiveOpsSnapshot = withAutoRefresh {
        val builder = HttpRequestBuilder()
        builder.url("$baseUrl" + "/v1/liveops/snapshot")
        builder.addAuth()
        builder.parameter("locale", locale.toLiveOpsApiLocale())
        builder.method = HttpMethod.Get
        client.request(builder).body<LiveOpsSnapshot>()
    }

    override suspend fun liveOpsInbox(cursor: String?, limit: Int, locale: String): LiveOpsInboxPage = withAutoRefresh {
        val builder = HttpRequestBuilder()
        builder.url("$baseUrl" + "/v1/liveops/inbox")
        builder.addAuth()
        // A blank cursor is treated as "first page" and not sent.
        if (!cursor.isNullOrBlank()) {
            builder.parameter("cursor", cursor)
        }
        // Like the leaderboard, the page size is clamped to 1..50. For example, -5 becomes 1.
        builder.parameter("limit", limit.coerceIn(1, 50))
        builder.parameter("locale", locale.toLiveOpsApiLocale())
        builder.method = HttpMethod.Get
        client.request(builder).body<LiveOpsInboxPage>()
    }

    // The server wraps the item in a response object, and only its item field is returned. The
    // result is null when that field is empty.
    override suspend fun readLiveOpsItem(id: String, locale: String): LiveOpsInboxItemSnapshot? = withAutoRefresh {
        val builder = HttpRequestBuilder()
        builder.url("$baseUrl" + ClientEndpoints.liveOpsRead(id))
        builder.addAuth()
        builder.parameter("locale", locale.toLiveOpsApiLocale())
        builder.method = HttpMethod.Post
        client.request(builder).body<LiveOpsInboxItemResponse>().item
    }

    // Live-ops calls: claiming a reward and reading or updating notification
    // preferences, each sent through withAutoRefresh.
    override suspend fun claimLiveOpsReward(id: String): LiveOpsClaimReceipt {
        return withAutoRefresh {
            val response = client.post(baseUrl + ClientEndpoints.liveOpsClaim(id)) {
                addAuth()
            }
            // The labelled return only leaves the lambda. Its value becomes the lambda's result,
            // which withAutoRefresh then returns.
            return@withAutoRefresh response.body<LiveOpsClaimResponse>().receipt
        }
    }

    override suspend fun liveOpsPreferences(): LiveOpsPreferencesSnapshot {
        return withAutoRefresh {
            val response = client.get(baseUrl + "/v1/liveops/notification-preferences") {
                addAuth()
            }
            return@withAutoRefresh response.body<LiveOpsPreferencesSnapshot>()
        }
    }

    override suspend fun updateLiveOpsPreferences(enabled: Boolean): LiveOpsPreferencesSnapshot {
        return withAutoRefresh {
            val response = client.put(baseUrl + "/v1/liveops/notification-preferences") {
                addAuth()
                contentType(ContentType.Application.Json)
                // The body reuses the snapshot type with only the enabled flag. The server's
                // echoed snapshot is returned.
                setBody(LiveOpsPreferencesSnapshot(enabled))
            }
            return@withAutoRefresh response.body<LiveOpsPreferencesSnapshot>()
        }
    }

    override suspend fun vpnAccount(): VpnDto = withAutoRefresh {
        client.get("$baseUrl/v1/desktop/vpn/account") {
            addAuth(this)
        }.body()
    }

    override suspend fun syncVpn(): VpnDto = withAutoRefresh {
        client.post("$baseUrl/v1/desktop/vpn/sync") {
            addAuth(this)
        }.body()
    }

    override suspend fun vlessLink(): LinkResponse = withAutoRefresh {
        client.get("$baseUrl/v1/desktop/vpn/vless-link") {
            addAuth(this)
        }.body()
    }

    override suspend fun subscriptionLink(): LinkResponse = withAutoRefresh {
        client.get("$baseUrl/v1/mobile/vpn/subscription-link") {
            addAuth()
        }.body()
    }

    override suspend fun qrPayload(): LinkResponse = withAutoRefresh {
        client.get("$baseUrl/v1/mobile/vpn/qr") {
            addAuth()
        }.body()
    }

    override suspend fun instructions(): InstructionsResponse = withAutoRefresh {
        client.get("$baseUrl/v1/mobile/vpn/instructions") {
            addAuth()
        }.body()
    }

    override suspend fun vpnEgressDiagnostics(): VpnEgressDiagnosticsResponse = withAutoRefresh {
        client.get("$baseUrl/v1/mobile/vpn/diagnostics/egress") { addAuth() }.body()
    }

    override suspend fun singboxConfig(): SingboxConfigResponse = withAutoRefresh {
        client.get("$baseUrl/v1/desktop/vpn/singbox-config") { addAuth() }.body()
    }

    override suspend fun homeGatewayStatus(): HomeGatewayLeaseResponse = withAutoRefresh {
        client.get("$baseUrl/v1/desktop/home-gateway/status") { addAuth() }.body()
    }

    override suspend fun claimHomeGateway(): HomeGatewayLeaseResponse = withAutoRefresh {
        client.post("$baseUrl/v1/desktop/home-gateway/claim") {
            addAuth()
            contentType(ContentType.Application.Json)
            // The lease is claimed for the hash of this installation's id. Later heartbeat and
            // release calls from the same installation send the same hash.
            setBody(HomeGatewayClaimRequest(installationIdHash()))
        }.body()
    }

    // Keeps an existing lease alive. The leaseId must be the one the claim returned, and it is
    // sent together with the installation hash.
    override suspend fun heartbeatHomeGateway(leaseId: String): HomeGatewayLeaseResponse = withAutoRefresh {
        client.post("$baseUrl/v1/desktop/home-gateway/heartbeat") {
            addAuth()
            contentType(ContentType.Application.Json)
            setBody(HomeGatewayLeaseRequest(installationIdHash(), leaseId))
        }.body()
    }

    // Ends the lease. The request body is the same as for the heartbeat: installation hash plus
    // leaseId.
    override suspend fun releaseHomeGateway(leaseId: String): HomeGatewayLeaseResponse = withAutoRefresh {
        val response = client.post("$baseUrl/v1/desktop/home-gateway/release") {
            addAuth(this)
            contentType(ContentType.Application.Json)
            setBody(HomeGatewayLeaseRequest(installationIdHash(), leaseId))
        }
        response.body()
    }

    override suspend fun servers(): ServersResponse = withAutoRefresh {
        val response = client.get("$baseUrl/v1/desktop/servers") { addAuth(this) }
        response.body()
    }

    override suspend fun selectServer(serverId: Long): SelectServerResponse = withAutoRefresh {
        // serverId is placed directly into the URL path. For example, 42 becomes
        // /v1/desktop/servers/42/select.
        val response = client.post("$baseUrl/v1/desktop/servers/$serverId/select") { addAuth(this) }
        response.body()
    }

    override suspend fun plans(): PlansResponse = withAutoRefresh {
        client.get("$baseUrl/v1/desktop/plans") { addAuth() }.body()
    }

    // The short form passes a fixed default provider string and no promo code to the
    // three-argument overload.
    override suspend fun createPayment(planCode: String): PaymentSessionResponse =
        createPayment(planCode, "yookassa", null)

    // planCode, provider and promoCode are put into the JSON body unchanged. A null promoCode is
    // sent as given.
    override suspend fun createPayment(
        planCode: String,
        provider: String,
        promoCode: String?,
    ): PaymentSessionResponse = withAutoRefresh {
        client.post("$baseUrl/v1/desktop/payments/create") {
            addAuth()
            contentType(ContentType.Application.Json)
            setBody(CreatePaymentRequest(planCode = planCode, provider = provider, promoCode = promoCode))
        }.body()
    }

    override suspend fun currentSubscription(): CurrentSubscriptionResponse = withAutoRefresh {
        client.get("$baseUrl/v1/mobile/subscriptions/current") { addAuth() }.body()
    }

    // Subscription billing calls: billing status, auto-renew cancellation and payment
    // method unlinking. Each one builds an authorized request, executes it and reads
    // the billing response body.
    override suspend fun billingStatus(): SubscriptionBillingResponse = withAutoRefresh {
        client.get("$baseUrl/v1/mobile/subscriptions/billing") {
            addAuth(this)
        }.body<SubscriptionBillingResponse>()
    }

    override suspend fun cancelAutoRenew(): SubscriptionBillingResponse = withAutoRefresh {
        client.post("$baseUrl/v1/mobile/subscriptions/auto-renew/cancel") {
            addAuth(this)
        }.body<SubscriptionBillingResponse>()
    }

    override suspend fun unlinkPaymentMethod(): SubscriptionBillingResponse = withAutoRefresh {
        client.post("$baseUrl/v1/mobile/subscriptions/payment-method/unlink") {
            addAuth(this)
        }.body<SubscriptionBillingResponse>()
    }

    // Builds the request positionally with only planCode and provider, so there is no promo code
    // on this path.
    override suspend fun renew(planCode: String, provider: String): PaymentSessionResponse =
        withAutoRefresh {
            client.post("$baseUrl/v1/mobile/subscriptions/renew") {
                addAuth()
                contentType(ContentType.Application.Json)
                setBody(CreatePaymentRequest(planCode, provider))
            }.body()
        }

    override suspend fun payment(id: String): PaymentResponse = withAutoRefresh {
        // The payment path comes from ClientEndpoints.payment(id) and is appended directly to
        // baseUrl.
        client.get("$baseUrl${ClientEndpoints.payment(id)}") { addAuth() }.body()
    }

    override suspend fun paymentHistory(): PaymentsResponse = withAutoRefresh {
        client.get("$baseUrl/v1/mobile/payments/history") { addAuth() }.body()
    }

    // Each call runs inside withAutoRefresh and sends the auth headers.
    override suspend fun refreshOrder(id: String): JsonElement = withAutoRefresh {
        client.post(baseUrl + ClientEndpoints.refreshOrder(id)) { addAuth(this) }.body()
    }

    // ── Referrals ────────────────────────────────────────────────────────
    override suspend fun referralMe(): ReferralMeResponse = withAutoRefresh {
        client.get("$baseUrl/v1/referrals/me") { addAuth(this) }.body()
    }

    // deviceId can be null. source and refCode are sent as supplied.
    override suspend fun claimReferralCode(refCode: String, source: String, deviceId: String?): ReferralClaimResponse = withAutoRefresh {
        client.post("$baseUrl/v1/referrals/claim-code") {
            addAuth(this); contentType(ContentType.Application.Json)
            setBody(ReferralClaimCodeRequest(refCode, source, deviceId))
        }.body()
    }

    override suspend fun activateTrial(): TrialActivationResponse = withAutoRefresh {
        client.post("$baseUrl/v1/desktop/trial/activate") { addAuth() }.body()
    }

    override suspend fun trialStatus(): TrialStatusResponse = withAutoRefresh {
        client.get("$baseUrl/v1/desktop/trial/status") { addAuth() }.body()
    }

    // On a 401, refreshes the token once, stores it and repeats the request without further retries.
    private suspend fun <T> withAutoRefresh(allowRetry: Boolean = true, request: suspend () -> T): T {
        // Only ApiException is caught here. Any other exception, including cancellation, is passed
        // straight to the caller with no refresh attempt.
        val first = try {
            return request()
        } catch (error: ApiException) {
            error
        }
        // The request is retried only for 401 and only on the first attempt. A 403 or any other
        // status is rethrown as is.
        if (!allowRetry || first.status != 401) throw first
        // A failed refresh never replaces the original error. The caller always sees the first
        // ApiException. The session is cleared only when the refresh itself was rejected with 401
        // or 403.
        val refreshed = try {
            refresh()
        } catch (error: Exception) {
            if (shouldInvalidateAuth(error)) authInvalidator()
            throw first
        }
        // A reply that succeeds but has a null or blank token is treated as a lost session. The
        // session is invalidated and the first error is rethrown.
        val freshToken = refreshed.token?.takeIf { it.isNotBlank() } ?: run {
            authInvalidator()
            throw first
        }
        // The new token must be stored before the retry, because addAuth reads the token again
        // when the lambda rebuilds its request.
        tokenUpdater(freshToken)
        // allowRetry=false means a second 401 is rethrown immediately, so one call triggers at
        // most one refresh.
        return withAutoRefresh(allowRetry = false, request = request)
    }

    // Only an exact, case-insensitive "ru" maps to "ru". For example, "RU" gives "ru", but "ru-RU"
    // and "de" both give "en".
    private fun String.toLiveOpsApiLocale(): String =
        if (equals("ru", ignoreCase = true)) "ru" else "en"

    // Hashes the UTF-8 bytes of the installation id with SHA-256, so the server receives a
    // fixed-length fingerprint. The id is fetched from installationIdProvider on every call.
    private fun installationIdHash(): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(installationIdProvider().toByteArray(Charsets.UTF_8))
        // Masking with 0xff turns a signed byte such as -1 into 255, which prints as "ff" rather
        // than a sign-extended value. Each of the 32 digest bytes gives two lowercase hex digits,
        // 64 characters in all.
        return digest.joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
    }
}
