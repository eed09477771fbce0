package ru.zalsarel.dragonvpn.core.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter

import ru.zalsarel.dragonvpn.client.AccountSnapshot
import ru.zalsarel.dragonvpn.client.ClubDashboardSnapshot
import ru.zalsarel.dragonvpn.client.ReferralLeaderboardSnapshot

// Endpoint calls for the account snapshot, the club dashboard and the referral leaderboard.
// Each one runs its request through withAutoRefresh and attaches authorization to the request.
class DragonApiImpl(
    private val client: HttpClient,
    private val baseUrl: String,
) : DragonApi {

    override suspend fun clientSnapshot(): AccountSnapshot = withAutoRefresh {
        client.get("$baseUrl/v1/client/me") {
            // Auth is added inside the request builder, so each run of this block sets it again.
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
            // The period is sent exactly as given, with no check in this method.
            parameter("period", period)
            // Out-of-range limits are clamped instead of rejected: 0 or a negative value asks for
            // 1, and 200 asks for 50.
            parameter("limit", limit.coerceIn(1, 50))
        }.body()
    }

}
