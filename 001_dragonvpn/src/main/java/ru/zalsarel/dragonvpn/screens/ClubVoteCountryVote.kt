/*
 * Casts a country vote by passing only the snapshot's country code to the supplied suspending vote
 * call and returns the dashboard snapshot it yields.
 */
package ru.zalsarel.dragonvpn.screens

import ru.zalsarel.dragonvpn.client.ClubDashboardSnapshot
import ru.zalsarel.dragonvpn.client.ClubVoteCountrySnapshot

suspend fun clubVoteForCountry(
    vote: suspend (countryCode: String) -> ClubDashboardSnapshot,
    country: ClubVoteCountrySnapshot,
): ClubDashboardSnapshot = vote(country.countryCode)
