/*
 * Votes for a club country by its country code and returns the dashboard from that call;
 * exceptions propagate unchanged.
 */
package ru.zalsarel.dragonvpn.screens

import ru.zalsarel.dragonvpn.client.ClubDashboardSnapshot
import ru.zalsarel.dragonvpn.client.ClubVoteCountrySnapshot
import ru.zalsarel.dragonvpn.core.network.DragonApi

internal suspend fun voteForClubCountry(
    api: DragonApi,
    country: ClubVoteCountrySnapshot,
): ClubDashboardSnapshot {
    return api.voteClubCountry(country.countryCode)
}
