/*
 * Claims an achievement by passing its code to the supplied claim function, returning the
 * dashboard snapshot that function produces.
 */
package ru.zalsarel.dragonvpn.screens

import ru.zalsarel.dragonvpn.client.ClubAchievementSnapshot
import ru.zalsarel.dragonvpn.client.ClubDashboardSnapshot

internal suspend fun claimAchievement(
    claim: suspend (String) -> ClubDashboardSnapshot,
    achievement: ClubAchievementSnapshot,
): ClubDashboardSnapshot = claim(achievement.code)
