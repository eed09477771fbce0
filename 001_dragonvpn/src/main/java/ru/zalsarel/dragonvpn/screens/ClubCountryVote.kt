/*
 * Wraps the API's country-vote call as a suspend function that takes a code string and returns the
 * dashboard snapshot.
 */
package ru.zalsarel.dragonvpn.screens

import ru.zalsarel.dragonvpn.client.ClubDashboardSnapshot
import ru.zalsarel.dragonvpn.core.network.DragonApi

internal class ClubCountryVote(private val api: DragonApi) : suspend (String) -> ClubDashboardSnapshot {
    override suspend fun invoke(code: String): ClubDashboardSnapshot = api.voteClubCountry(code)

}
