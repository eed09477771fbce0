/*
 * Declares the app's backend contract as one suspend interface, grouped by area: sign-in and
 * session, account and merge, club, support tickets, live-ops inbox, VPN configuration, home
 * gateway, servers, payments, referrals and trial. Members without a body must be written by every
 * implementation. The rest have default bodies that throw UnsupportedOperationException, so an
 * implementation overrides only what it supports, and callers of those members must expect that
 * exception. The three-argument createPayment is the one default that can return a real result, by
 * forwarding to the abstract single-argument form. A volatile companion field holds one nullable
 * token string that every caller in the process shares.
 */
package ru.zalsarel.dragonvpn.core.network

import kotlinx.serialization.json.JsonElement
import ru.zalsarel.dragonvpn.client.AccountSnapshot
import ru.zalsarel.dragonvpn.client.ClubDashboardSnapshot
import ru.zalsarel.dragonvpn.client.ClubProfileUpdate
import ru.zalsarel.dragonvpn.client.LiveOpsClaimReceipt
import ru.zalsarel.dragonvpn.client.LiveOpsInboxItemSnapshot
import ru.zalsarel.dragonvpn.client.LiveOpsInboxPage
import ru.zalsarel.dragonvpn.client.LiveOpsPreferencesSnapshot
import ru.zalsarel.dragonvpn.client.LiveOpsSnapshot
import ru.zalsarel.dragonvpn.client.ReferralLeaderboardSnapshot
import ru.zalsarel.dragonvpn.client.SupportTicketCreate
import ru.zalsarel.dragonvpn.client.SupportTicketList
import ru.zalsarel.dragonvpn.client.SupportTicketSnapshot

/**
 * Default bodies throw UnsupportedOperationException with one of three messages:
 * "network_feature_not_implemented", "account_service_not_implemented", or clientSnapshot's own. A
 * caller can tell the groups apart by that message.
 */
interface DragonApi {
    suspend fun login(login: String, password: String): AuthResponse
    suspend fun register(email: String?, login: String, password: String): AuthResponse
    suspend fun loginGoogle(credential: String): AuthResponse
    suspend fun loginGoogleCode(code: String, redirectUri: String, codeVerifier: String, state: String): AuthResponse
    suspend fun loginTelegram(id: Long, firstName: String?, lastName: String?, username: String?, photoUrl: String?, authDate: Int, hash: String): AuthResponse
    /**
     * Overrides in Kotlin cannot declare their own default values, so a call through this
     * interface with no argument always passes 180.
     */
    suspend fun requestTelegramLoginCode(ttlSeconds: Int = 180): TelegramLoginCodeResponse
    suspend fun checkTelegramLoginStatus(code: String): TelegramLoginStatusResponse
    suspend fun createTelegramAccountLink(): TelegramLoginCodeResponse = networkFeatureNotImplemented()
    suspend fun telegramAccountStatus(code: String): TelegramAccountStatusResponse = networkFeatureNotImplemented()
    suspend fun logout()
    suspend fun refresh(): AuthResponse
    suspend fun loginWithKey(key: String): AuthResponse = networkFeatureNotImplemented()
    suspend fun claimSubscriptionKey(key: String, strategy: String? = null): SubscriptionKeyClaimResponse = networkFeatureNotImplemented()
    suspend fun guestKeyCabinet(): GuestKeyCabinetResponse = networkFeatureNotImplemented()
    suspend fun protectKeyWithGoogle(credential: String): KeyGoogleProtectionResponse = networkFeatureNotImplemented()
    suspend fun protectKeyWithPassword(payload: KeyPasswordProtectionRequest): AuthResponse = networkFeatureNotImplemented()
    suspend fun startPasswordReset(email: String, redirectPath: String? = null): PasswordResetStartResponse = networkFeatureNotImplemented()
    suspend fun accountMergeStatus(): AccountMergeStatusResponse = networkFeatureNotImplemented()
    suspend fun executeAccountMerge(keepAccountId: Long): AccountMergeExecuteResponse = networkFeatureNotImplemented()
    suspend fun cancelAccountMerge(): BooleanResponse = networkFeatureNotImplemented()
    suspend fun deleteAccount(): BooleanResponse = networkFeatureNotImplemented()
    suspend fun pendingConsents(): List<PolicyConsentStatus> = networkFeatureNotImplemented()
    suspend fun recordConsents(types: List<String>): BooleanResponse = networkFeatureNotImplemented()
    suspend fun me(): DashboardResponse
    /**
     * This is the only default that throws its own message rather than using one of the two
     * private helpers below.
     */
    suspend fun clientSnapshot(): AccountSnapshot = throw UnsupportedOperationException("client_snapshot_not_implemented")
    suspend fun club(): ClubDashboardSnapshot = accountServiceNotImplemented()
    suspend fun referralLeaderboard(period: String = "all", limit: Int = 50): ReferralLeaderboardSnapshot = accountServiceNotImplemented()
    suspend fun updateClubProfile(payload: ClubProfileUpdate): ClubDashboardSnapshot = accountServiceNotImplemented()
    /**
     * Its club neighbours use the account-service message, but this one raises the network-feature
     * message. A handler keyed on the message will treat it differently.
     */
    suspend fun updateClubAdminStatus(statusCode: String? = null): ClubDashboardSnapshot = networkFeatureNotImplemented()
    suspend fun voteClubCountry(countryCode: String): ClubDashboardSnapshot = accountServiceNotImplemented()
    suspend fun claimClubAchievement(code: String): ClubDashboardSnapshot = accountServiceNotImplemented()
    suspend fun verifyClubTelegram(): ClubDashboardSnapshot = accountServiceNotImplemented()
    suspend fun supportTickets(): SupportTicketList = accountServiceNotImplemented()
    suspend fun supportTicket(id: Long): SupportTicketSnapshot = accountServiceNotImplemented()
    suspend fun createSupportTicket(payload: SupportTicketCreate): SupportTicketSnapshot = accountServiceNotImplemented()
    suspend fun replySupportTicket(id: Long, message: String): SupportTicketSnapshot = accountServiceNotImplemented()
    suspend fun closeSupportTicket(id: Long): SupportTicketSnapshot = accountServiceNotImplemented()
    suspend fun supportRepair(): SupportRepairResponse = networkFeatureNotImplemented()
    /**
     * A call without a locale always sends "ru", here and in the two inbox calls below.
     */
    suspend fun liveOpsSnapshot(locale: String = "ru"): LiveOpsSnapshot = accountServiceNotImplemented()
    suspend fun liveOpsInbox(cursor: String? = null, limit: Int = 50, locale: String = "ru"): LiveOpsInboxPage = accountServiceNotImplemented()
    /**
     * The nullable return lets an implementation report a missing item as null instead of
     * throwing, when it overrides this member.
     */
    suspend fun readLiveOpsItem(id: String, locale: String = "ru"): LiveOpsInboxItemSnapshot? = accountServiceNotImplemented()
    suspend fun claimLiveOpsReward(id: String): LiveOpsClaimReceipt = accountServiceNotImplemented()
    suspend fun liveOpsPreferences(): LiveOpsPreferencesSnapshot = accountServiceNotImplemented()
    suspend fun updateLiveOpsPreferences(enabled: Boolean): LiveOpsPreferencesSnapshot = accountServiceNotImplemented()
    suspend fun vpnAccount(): VpnDto
    suspend fun syncVpn(): VpnDto
    suspend fun vlessLink(): LinkResponse
    suspend fun subscriptionLink(): LinkResponse = networkFeatureNotImplemented()
    suspend fun qrPayload(): LinkResponse = networkFeatureNotImplemented()
    suspend fun instructions(): InstructionsResponse = networkFeatureNotImplemented()
    suspend fun vpnEgressDiagnostics(): VpnEgressDiagnosticsResponse = networkFeatureNotImplemented()
    suspend fun singboxConfig(): SingboxConfigResponse
    suspend fun homeGatewayStatus(): HomeGatewayLeaseResponse = networkFeatureNotImplemented()
    suspend fun claimHomeGateway(): HomeGatewayLeaseResponse = networkFeatureNotImplemented()
    suspend fun heartbeatHomeGateway(leaseId: String): HomeGatewayLeaseResponse = networkFeatureNotImplemented()
    suspend fun releaseHomeGateway(leaseId: String): HomeGatewayLeaseResponse = networkFeatureNotImplemented()
    suspend fun servers(): ServersResponse
    suspend fun selectServer(serverId: Long): SelectServerResponse
    suspend fun plans(): PlansResponse
    /**
     * This is an abstract member, so every implementation has to provide it. It is also the only
     * route that the three-argument overload can reach.
     */
    suspend fun createPayment(planCode: String): PaymentSessionResponse
    // Only a YooKassa payment without a promo code can fall back to the single-argument call.
    suspend fun createPayment(planCode: String, provider: String, promoCode: String?): PaymentSessionResponse = if (provider == "yookassa" && promoCode.isNullOrBlank()) createPayment(planCode) else networkFeatureNotImplemented()
    suspend fun currentSubscription(): CurrentSubscriptionResponse = networkFeatureNotImplemented()
    suspend fun billingStatus(): SubscriptionBillingResponse = networkFeatureNotImplemented()
    suspend fun cancelAutoRenew(): SubscriptionBillingResponse = networkFeatureNotImplemented()
    suspend fun unlinkPaymentMethod(): SubscriptionBillingResponse = networkFeatureNotImplemented()
    /**
     * The "yookassa" default matters only to implementations that override this member; the
     * default body throws whatever the provider is.
     */
    suspend fun renew(planCode: String, provider: String = "yookassa"): PaymentSessionResponse = networkFeatureNotImplemented()
    suspend fun payment(id: String): PaymentResponse = networkFeatureNotImplemented()
    suspend fun paymentHistory(): PaymentsResponse = networkFeatureNotImplemented()
    suspend fun refreshOrder(id: String): JsonElement = networkFeatureNotImplemented()
    suspend fun referralMe(): ReferralMeResponse = networkFeatureNotImplemented()
    /**
     * Without an explicit source, the value sent is "desktop_app", and deviceId stays null.
     */
    suspend fun claimReferralCode(refCode: String, source: String = "desktop_app", deviceId: String? = null): ReferralClaimResponse = networkFeatureNotImplemented()
    suspend fun trialStatus(): TrialStatusResponse
    suspend fun activateTrial(): TrialActivationResponse

    /**
     * Private interface members with bodies are allowed in Kotlin and are hidden from
     * implementers. Because the generic T is inferred at each call site and throw has type
     * Nothing, one helper can stand in as the body for any return type.
     */
    private fun <T> accountServiceNotImplemented(): T = throw UnsupportedOperationException("account_service_not_implemented")
    /**
     * Used by most of the optional members; the same generic trick as the helper above lets it fit
     * each return type.
     */
    private fun <T> networkFeatureNotImplemented(): T = throw UnsupportedOperationException("network_feature_not_implemented")

    companion object {
        // @Volatile makes a write from one thread visible to later reads on others. It does not
        // make a read followed by a write atomic. The field is global for the process and starts
        // as null.
        @Volatile
        var currentToken: String? = null
    }
}
