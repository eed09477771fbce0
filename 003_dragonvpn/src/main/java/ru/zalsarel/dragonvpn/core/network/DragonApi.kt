/*
 * Declares the suspend calls the app makes to the Dragon VPN backend, grouped as auth, dashboard,
 * VPN, sing-box config, servers, plans and payment, and trial. Each call returns a typed response
 * except logout.
 */
package ru.zalsarel.dragonvpn.core.network

/**
 * Контракт API Dragon VPN.
 */
interface DragonApi {
    // --- Auth ---
    suspend fun login(login: String, password: String): AuthResponse
    /**
     * Only email is nullable; login and password are required.
     */
    suspend fun register(email: String?, login: String, password: String): AuthResponse
    suspend fun loginGoogle(credential: String): AuthResponse
    /**
     * Takes an authorization code together with the redirect URI, PKCE code verifier and state.
     */
    suspend fun loginGoogleCode(code: String, redirectUri: String, codeVerifier: String, state: String): AuthResponse
    suspend fun loginTelegram(
        id: Long,
        firstName: String?,
        lastName: String?,
        username: String?,
        photoUrl: String?,
        authDate: Int,
        hash: String,
    ): AuthResponse
    /**
     * ttlSeconds defaults to 180 when the caller omits it.
     */
    suspend fun requestTelegramLoginCode(ttlSeconds: Int = 180): TelegramLoginCodeResponse
    suspend fun checkTelegramLoginStatus(code: String): TelegramLoginStatusResponse
    suspend fun logout()
    /**
     * Takes no arguments, so any credential it sends comes from the implementation.
     */
    suspend fun refresh(): AuthResponse

    // --- Dashboard ---
    suspend fun me(): DashboardResponse

    // --- VPN ---
    suspend fun vpnAccount(): VpnDto
    /**
     * Returns the same VpnDto type as vpnAccount and the dashboard's vpn field.
     */
    suspend fun syncVpn(): VpnDto
    suspend fun vlessLink(): LinkResponse

    // --- sing-box конфиг ---
    suspend fun singboxConfig(): SingboxConfigResponse

    // --- Серверы ---
    suspend fun servers(): ServersResponse
    suspend fun selectServer(serverId: Long): SelectServerResponse

    // --- Тарифы / оплата ---
    suspend fun plans(): PlansResponse
    /**
     * The payment is identified by the plan's code string.
     */
    suspend fun createPayment(planCode: String): PaymentSessionResponse

    // --- Пробный период ---
    suspend fun trialStatus(): TrialStatusResponse
    suspend fun activateTrial(): TrialActivationResponse
}
