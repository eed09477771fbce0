/*
 * Sorts vote country snapshots so those with the most votes come first.
 */
package ru.zalsarel.dragonvpn.screens

import ru.zalsarel.dragonvpn.client.ClubVoteCountrySnapshot

private class VoteCountDescendingComparator : Comparator<ClubVoteCountrySnapshot> {
    /**
     * Swapping a and b reverses the natural order.
     */
    override fun compare(a: ClubVoteCountrySnapshot, b: ClubVoteCountrySnapshot): Int = b.voteCount.compareTo(a.voteCount)
}
