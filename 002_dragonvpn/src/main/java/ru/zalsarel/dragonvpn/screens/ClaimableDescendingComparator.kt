/*
 * Sorts club achievement snapshots so those with higher claimable values come first.
 */
package ru.zalsarel.dragonvpn.screens

import ru.zalsarel.dragonvpn.client.ClubAchievementSnapshot

private class ClaimableDescendingComparator : Comparator<ClubAchievementSnapshot> {
    /**
     * Comparing b against a reverses the natural order, which makes the sort descending.
     */
    override fun compare(a: ClubAchievementSnapshot, b: ClubAchievementSnapshot): Int = b.claimable.compareTo(a.claimable)
}
