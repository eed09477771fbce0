/*
 * Declares the suspend client surface the app calls for sign-in, session, account, club, support
 * ticket, live-ops and VPN operations, each returning a typed response. Every member is suspend,
 * so it must be called from a coroutine. Login and registration calls return AuthResponse, while
 * refresh and logout take no arguments, so any session state they need is held by the
 * implementation. The club, support, live-ops and clientSnapshot members have default bodies that
 * throw UnsupportedOperationException, so an implementation overrides only those it serves; all
 * other members have no body and must be implemented.
 */
package ru.zalsarel.dragonvpn.core.network

import ru.zalsarel.dragonvpn.client.AccountSnapshot
import ru.zalsarel.dragonvpn.client.ClubDashboardSnapshot
import ru.zalsarel.dragonvpn.client.ClubProfileUpdate
import ru.zalsarel.dragonvpn.client.LiveOpsClaimReceipt
import ru.zalsarel.dragonvpn.client.LiveOpsInboxItemSnapshot
import ru.zalsarel.dragonvpn.client.LiveOpsInboxPage
import ru.zalsarel.dragonvpn.client.LiveOpsPreferencesSnapshot
import ru.zalsarel.dragonvpn.client.LiveOpsSnapshot
import ru.zalsarel.dragonvpn.client.SupportTicketCreate
import ru.zalsarel.dragonvpn.client.SupportTicketList
import ru.zalsarel.dragonvpn.client.SupportTicketSnapshot

interface DragonApi {
    suspend fun login(login: String, password: String): AuthResponse
    suspend fun register(email: String?, login: String, password: String): AuthResponse
    suspend fun loginGoogle(credential: String): AuthResponse
    suspend fun loginGoogleCode(code: String, redirectUri: String, codeVerifier: String, state: String): AuthResponse
    suspend fun loginTelegram(
        id: Long,
        firstName: String?,
        lastName: String?,
        username: String?,
        photoUrl: String?,
        authDate: Int,
        hash: String
    ): AuthResponse
    /**
     * Omitting ttlSeconds requests a code with a 180-second lifetime.
     */
    suspend fun requestTelegramLoginCode(ttlSeconds: Int = 180): TelegramLoginCodeResponse
    suspend fun checkTelegramLoginStatus(code: String): TelegramLoginStatusResponse
    suspend fun logout()
    suspend fun refresh(): AuthResponse
    suspend fun me(): DashboardResponse

    /**
     * This default throws its own message, client_snapshot_not_implemented, instead of going
     * through the shared helper, so callers can tell it apart from the account-service defaults by
     * message.
     */
    suspend fun clientSnapshot(): AccountSnapshot = throw UnsupportedOperationException("client_snapshot_not_implemented")

    /**
     * The generic return type T lets this one helper serve as the body of any default member
     * whatever its declared result, since it never returns normally; being private, only this
     * interface's own default bodies can call it.
     */
    private fun <T> accountServiceNotImplemented(): T {
        throw UnsupportedOperationException("account_service_not_implemented")
    }

    /**
     * Each default from here through updateLiveOpsPreferences throws
     * account_service_not_implemented unless an implementation overrides it.
     */
    suspend fun club(): ClubDashboardSnapshot = accountServiceNotImplemented()
    suspend fun updateClubProfile(payload: ClubProfileUpdate): ClubDashboardSnapshot = accountServiceNotImplemented()
    suspend fun voteClubCountry(countryCode: String): ClubDashboardSnapshot = accountServiceNotImplemented()
    suspend fun claimClubAchievement(code: String): ClubDashboardSnapshot = accountServiceNotImplemented()
    suspend fun verifyClubTelegram(): ClubDashboardSnapshot = accountServiceNotImplemented()
    suspend fun supportTickets(): SupportTicketList = accountServiceNotImplemented()
    suspend fun supportTicket(id: Long): SupportTicketSnapshot = accountServiceNotImplemented()
    suspend fun createSupportTicket(payload: SupportTicketCreate): SupportTicketSnapshot = accountServiceNotImplemented()
    suspend fun replySupportTicket(id: Long, message: String): SupportTicketSnapshot = accountServiceNotImplemented()
    suspend fun closeSupportTicket(id: Long): SupportTicketSnapshot = accountServiceNotImplemented()
    suspend fun liveOpsSnapshot(): LiveOpsSnapshot = accountServiceNotImplemented()
    suspend fun liveOpsInbox(): LiveOpsInboxPage = accountServiceNotImplemented()
    suspend fun readLiveOpsItem(id: String): LiveOpsInboxItemSnapshot = accountServiceNotImplemented()
    suspend fun claimLiveOpsReward(id: String): LiveOpsClaimReceipt = accountServiceNotImplemented()
    suspend fun liveOpsPreferences(): LiveOpsPreferencesSnapshot = accountServiceNotImplemented()
    suspend fun updateLiveOpsPreferences(enabled: Boolean): LiveOpsPreferencesSnapshot = accountServiceNotImplemented()

    /**
     * From here to the end no member has a default body, so every implementation must supply them.
     */
    suspend fun vpnAccount(): VpnDto
    suspend fun syncVpn(): VpnDto
    suspend fun vlessLink(): LinkResponse
    suspend fun singboxConfig(): SingboxConfigResponse
    suspend fun servers(): ServersResponse
    suspend fun selectServer(serverId: Long): SelectServerResponse
    suspend fun plans(): PlansResponse
    suspend fun createPayment(planCode: String): PaymentSessionResponse
    suspend fun trialStatus(): TrialStatusResponse
    suspend fun activateTrial(): TrialActivationResponse
}
