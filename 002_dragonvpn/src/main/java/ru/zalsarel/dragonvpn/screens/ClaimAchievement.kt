/*
 * Claims an achievement on the server by its code and returns the dashboard snapshot from that
 * call; nothing is caught, so any exception reaches the caller.
 */
package ru.zalsarel.dragonvpn.screens

import ru.zalsarel.dragonvpn.client.ClubAchievementSnapshot
import ru.zalsarel.dragonvpn.client.ClubDashboardSnapshot
import ru.zalsarel.dragonvpn.core.network.DragonApi

internal suspend fun claimAchievement(
    api: DragonApi,
    achievement: ClubAchievementSnapshot,
): ClubDashboardSnapshot {
    return api.claimClubAchievement(achievement.code)
}
