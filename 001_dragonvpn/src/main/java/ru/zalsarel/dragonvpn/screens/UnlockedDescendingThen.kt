/*
 * Wraps a previous comparator and uses unlocked, descending, only to break that comparator's ties.
 */
package ru.zalsarel.dragonvpn.screens

import ru.zalsarel.dragonvpn.client.ClubAchievementSnapshot

internal class UnlockedDescendingThen(
    private val previous: Comparator<ClubAchievementSnapshot>,
) : Comparator<ClubAchievementSnapshot> {
    override fun compare(a: ClubAchievementSnapshot, b: ClubAchievementSnapshot): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) {
            previousCompare
        } else {
            // Reached only when previous returns zero, so unlocked never overrides the earlier
            // ordering.
            compareValues(b.unlocked, a.unlocked)
        }
    }
}
