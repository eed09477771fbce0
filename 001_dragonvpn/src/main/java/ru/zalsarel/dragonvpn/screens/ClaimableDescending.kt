/*
 * Orders achievements by claimable, descending, because b and a are passed to compareValues in
 * swapped order.
 */
package ru.zalsarel.dragonvpn.screens

import ru.zalsarel.dragonvpn.client.ClubAchievementSnapshot

internal class ClaimableDescending : Comparator<ClubAchievementSnapshot> {
    override fun compare(a: ClubAchievementSnapshot, b: ClubAchievementSnapshot): Int =
        compareValues(b.claimable, a.claimable)
}
