/*
 * Delegates to the API's club Telegram verification and returns the dashboard snapshot it yields.
 */
package ru.zalsarel.dragonvpn.screens

import ru.zalsarel.dragonvpn.client.ClubDashboardSnapshot
import ru.zalsarel.dragonvpn.core.network.DragonApi

private suspend fun verifyTelegram(api: DragonApi): ClubDashboardSnapshot {
    return api.verifyClubTelegram()
}
