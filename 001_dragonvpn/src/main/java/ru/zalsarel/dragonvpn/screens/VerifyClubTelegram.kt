/*
 * Passes straight through to DragonApi.verifyClubTelegram and returns its club dashboard snapshot
 * unchanged.
 */
package ru.zalsarel.dragonvpn.screens

import ru.zalsarel.dragonvpn.client.ClubDashboardSnapshot
import ru.zalsarel.dragonvpn.core.network.DragonApi

internal suspend fun verifyClubTelegram(api: DragonApi): ClubDashboardSnapshot = api.verifyClubTelegram()
