/*
 * Orders vote-country snapshots by vote count, highest first; equal counts compare as equal.
 */
package ru.zalsarel.dragonvpn.screens

import ru.zalsarel.dragonvpn.client.ClubVoteCountrySnapshot

val clubVoteCountryByVotesDescending: Comparator<ClubVoteCountrySnapshot> =
    compareByDescending { country -> country.voteCount }
