/*
 * Orders achievements by a wrapped comparator and uses unlocked, higher first, only to break that
 * comparator's ties.
 */
package ru.zalsarel.dragonvpn.screens

import ru.zalsarel.dragonvpn.client.ClubAchievementSnapshot

private class UnlockedThenComparator(
    private val previous: Comparator<ClubAchievementSnapshot>
) : Comparator<ClubAchievementSnapshot> {
    override fun compare(a: ClubAchievementSnapshot, b: ClubAchievementSnapshot): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare else b.unlocked.compareTo(a.unlocked)
    }
}
