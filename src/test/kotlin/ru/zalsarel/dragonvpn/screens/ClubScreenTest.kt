/*
 * Exercises the Club screen's functions with the same MutableState holders the screen keeps,
 * gathered in the inner class Club. The functions include clubScreenRefreshTask, ClubScreenUpdate,
 * claimRewardAndRefresh and refreshInboxItem. signedInClub registers a fresh account, stores its
 * token and loads the screen once, so each test starts from a new level-1 dashboard. Edits go
 * through change, which runs the screen's update inside coroutineScope, so the test resumes only
 * after the launched work ends. Assertions compare the holders with what the API returns on a
 * fresh read.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.runtime.mutableStateOf
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import ru.zalsarel.dragonvpn.StandIns
import ru.zalsarel.dragonvpn.client.ClubAchievementSnapshot
import ru.zalsarel.dragonvpn.client.ClubDashboardSnapshot
import ru.zalsarel.dragonvpn.client.ClubVoteCountrySnapshot
import ru.zalsarel.dragonvpn.client.LiveOpsInboxItemSnapshot
import ru.zalsarel.dragonvpn.client.LiveOpsPreferencesSnapshot
import ru.zalsarel.dragonvpn.client.LiveOpsSnapshot
import ru.zalsarel.dragonvpn.client.ReferralLeaderboardSnapshot
import ru.zalsarel.dragonvpn.core.storage.TokenStorage
import ru.zalsarel.dragonvpn.desktop.createDragonApi

/** The Club screen's load, profile, vote, achievement, Telegram, event and notification jobs against the backend stand-in. */
class ClubScreenTest {
    /**
     * The client reads its token through TokenStorage, which is why signedInClub can save the
     * token after the client exists and later calls use it.
     */
    private val api by lazy { StandIns.backendUrl.let { createDragonApi(TokenStorage()) } }

    /** The screen's state holders, as ClubScreen remembers them. */
    private inner class Club {
        val loading = mutableStateOf(false)
        val busy = mutableStateOf(false)
        val club = mutableStateOf<ClubDashboardSnapshot?>(null)
        val nickname = mutableStateOf("")
        val avatarId = mutableStateOf("")
        val badgeId = mutableStateOf("")
        val frameId = mutableStateOf("")
        val levelFrameId = mutableStateOf("")
        val statusId = mutableStateOf("")
        val publicProfileEnabled = mutableStateOf(false)
        val showInLeaderboard = mutableStateOf(true)
        val error = mutableStateOf<String?>(null)
        val notice = mutableStateOf<String?>(null)
        val leaderboardPeriod = mutableStateOf("all")
        val leaderboard = mutableStateOf<ReferralLeaderboardSnapshot?>(null)
        val liveOps = mutableStateOf<LiveOpsSnapshot?>(null)
        val preferences = mutableStateOf<LiveOpsPreferencesSnapshot?>(null)
        val liveOpsError = mutableStateOf(false)
        val inbox = mutableStateOf<List<LiveOpsInboxItemSnapshot>>(emptyList())
        /**
         * Starts at -1, so a load that never reports a count stays distinguishable from zero.
         */
        var unread = -1
        /**
         * Throws IllegalStateException while no club has been loaded.
         */
        val dashboard get() = checkNotNull(club.value)

        /**
         * Running the task inside coroutineScope makes load return only after any coroutines
         * started in that scope have finished.
         */
        suspend fun load() = clubScreenRefreshTask(
            loading, api, club, nickname, avatarId, badgeId, frameId, levelFrameId, statusId, publicProfileEnabled,
            showInLeaderboard, error, leaderboardPeriod, leaderboard, { unread = it }, liveOps, preferences, liveOpsError, inbox,
        ).let { task -> coroutineScope { task() } }

        /** One change through the screen's update callback, waiting for it to finish. */
        suspend fun change(block: suspend () -> ClubDashboardSnapshot) = coroutineScope { update(this)(block) }

        /**
         * change passes its coroutineScope here, so work that ClubScreenUpdate launches is awaited
         * before change returns.
         */
        fun update(scope: CoroutineScope) = ClubScreenUpdate(
            scope, busy, club, nickname, avatarId, badgeId, frameId, levelFrameId, statusId, publicProfileEnabled,
            showInLeaderboard, notice, error,
        )

        /**
         * Besides the notice, it takes every refresh holder, because the test expects the
         * dashboard and inbox reloaded after a claim.
         */
        suspend fun claimReward(id: String) = claimRewardAndRefresh(
            api, id, notice, loading, club, nickname, avatarId, badgeId, frameId, levelFrameId, statusId,
            publicProfileEnabled, showInLeaderboard, error, leaderboardPeriod, leaderboard, { unread = it }, liveOps,
            preferences, liveOpsError, inbox,
        )
    }

    /** A new account signed in as the program keeps it, with its club screen loaded. */
    private suspend fun signedInClub(): Club {
        // The unique login gives each test its own account, and the token is stored before Club is
        // created and loaded.
        TokenStorage().saveTokens(checkNotNull(api.register(null, "club-${System.nanoTime()}", "stand-in-password").token))
        return Club().apply { load() }
    }

    /**
     * Builds a snapshot in which only the code and the two flags are set.
     */
    private fun achievement(code: String, unlocked: Boolean = false, claimable: Boolean = false) =
        ClubAchievementSnapshot(code = code, unlocked = unlocked, claimable = claimable)

    @Test
    fun achievementsAndCountriesSortAsTheComparatorsSay() {
        val achievements = listOf(
            achievement("locked"), achievement("unlocked", unlocked = true),
            achievement("claimable", unlocked = true, claimable = true), achievement("locked-too"),
        )
        // Unlocked entries come before locked ones, and among unlocked ones a claimable entry
        // comes first. The two locked entries keep their input order because sortedWith is stable.
        assertEquals(
            listOf("claimable", "unlocked", "locked", "locked-too"),
            achievements.sortedWith(UnlockedDescendingThen(ClaimableDescending())).map { it.code },
        )
        val countries = listOf(ClubVoteCountrySnapshot("DE", voteCount = 1), ClubVoteCountrySnapshot("JP", voteCount = 3), ClubVoteCountrySnapshot("NL", voteCount = 1))
        // JP with 3 votes leads, and DE and NL tie at 1 and keep their input order.
        assertEquals(listOf("JP", "DE", "NL"), countries.sortedWith(clubVoteCountryByVotesDescending).map { it.countryCode })
    }

    @Test
    fun openingLoadsProfileLeaderboardAndEvents() = runBlocking {
        // A fresh account is expected to load with no error at level 1 with the starter_dragon
        // avatar. Its leaderboard entry must be participating, and it must have two unread inbox
        // items with app messages opted in.
        val club = signedInClub()
        assertNull(club.error.value)
        assertFalse(club.loading.value)
        assertEquals(1, club.dashboard.stats.level)
        assertEquals("starter_dragon", club.avatarId.value)
        assertTrue(club.leaderboard.value!!.participating)
        assertEquals(2, club.inbox.value.size)
        assertEquals(2, club.unread)
        assertEquals(true, club.preferences.value?.appMessageOptIn)
        assertFalse(club.liveOpsError.value)
    }

    @Test
    fun profileEditSaves() = runBlocking {
        val club = signedInClub()
        // Taking nanoTime modulo 100000 keeps the suffix at five digits or fewer.
        club.nickname.value = "Dragon${System.nanoTime() % 100000}"
        club.publicProfileEnabled.value = true
        club.showInLeaderboard.value = false
        club.change(ClubProfileSave(api, club.dashboard, club.nickname, club.avatarId, club.badgeId, club.frameId, club.levelFrameId, club.statusId, club.publicProfileEnabled, club.showInLeaderboard))
        // The saved profile is read back from the API and must equal the profile now in the
        // dashboard holder, with a notice shown.
        val saved = api.club().profile
        assertEquals(club.nickname.value, saved.nickname)
        assertTrue(saved.publicProfileEnabled)
        assertFalse(saved.showInReferralLeaderboard)
        assertEquals(saved, club.dashboard.profile)
        assertNotNull(club.notice.value)
    }

    @Test
    fun voteAndAchievementClaimChangeTheDashboard() = runBlocking {
        val club = signedInClub()
        val germany = club.dashboard.voting.countries.first { it.countryCode == "DE" }
        // A vote for DE must raise its count by one and mark it selected. It must also make the
        // first_vote achievement claimable, and claiming that achievement adds its rewardXp.
        club.change { clubVoteForCountry(ClubCountryVote(api), germany) }
        val voted = club.dashboard.voting.countries.first { it.countryCode == "DE" }
        assertEquals("DE", club.dashboard.voting.selectedCountryCode)
        assertTrue(voted.selected)
        assertEquals(germany.voteCount + 1, voted.voteCount)

        val xp = club.dashboard.stats.xpTotal
        val firstVote = club.dashboard.achievements.first { it.code == "first_vote" }
        assertTrue(firstVote.claimable)
        club.change { claimAchievement(ClubAchievementClaim(api), firstVote) }
        assertEquals(xp + firstVote.rewardXp, club.dashboard.stats.xpTotal)
        assertTrue(club.dashboard.achievements.first { it.code == "first_vote" }.claimed)
        assertNull(club.error.value)
    }

    @Test
    fun telegramCheckRecordsTheCommunityStatus() = runBlocking {
        val club = signedInClub()
        // The check is expected to move the status from not_checked to telegram_not_linked for an
        // account with no Telegram, stamping checkedTs.
        assertEquals("not_checked", club.dashboard.telegramCommunity.status)
        club.change { clubTelegramVerify { verifyClubTelegram(api) } }
        assertEquals("telegram_not_linked", club.dashboard.telegramCommunity.status)
        assertTrue(club.dashboard.telegramCommunity.checkedTs > 0)
    }

    @Test
    fun eventRewardAddsXpAndReadingDropsTheUnreadCount() = runBlocking {
        val club = signedInClub()
        // Claiming the first claimable reward must set the notice and mark the reward claimed, and
        // the unread count must drop from 2 to 1. xpTotal equal to the amount implies the fresh
        // account started at 0 XP.
        val gift = club.inbox.value.first { it.reward?.state == "claimable" }
        club.claimReward(gift.id)
        assertEquals("Награда получена.", club.notice.value)
        assertEquals(gift.reward!!.amount, club.dashboard.stats.xpTotal)
        assertEquals("claimed", club.inbox.value.first { it.id == gift.id }.reward?.state)
        assertEquals(1, club.unread)

        val welcome = club.inbox.value.first { it.state == "unread" }
        // Refreshing the unread welcome item must mark it read and bring the count to 0.
        refreshInboxItem(club.busy, api, welcome.id, club.inbox, { club.unread = it }, club.error)
        assertEquals("read", club.inbox.value.first { it.id == welcome.id }.state)
        assertEquals(0, club.unread)
    }

    @Test
    fun eventNotificationSwitchChangesThePreference() = runBlocking {
        signedInClub()
        var shown: LiveOpsPreferencesSnapshot? = null
        // onError rethrows, so any failure fails the test. The preference must reach both the
        // callback and a fresh read from the server.
        updateLiveOpsPreferencesAndNotify(api, false, onUpdated = { shown = it }, onError = { throw it })
        assertEquals(false, shown?.appMessageOptIn)
        assertFalse(api.liveOpsSnapshot().preferences.appMessageOptIn)
    }

    @Test
    fun refusedChangesShowTheErrorAndKeepTheDashboard() = runBlocking {
        val club = signedInClub()
        // Claiming a locked achievement must surface the server's achievement_locked code and
        // leave the dashboard unchanged.
        val locked = club.dashboard.achievements.first { !it.unlocked }
        val before = club.dashboard
        club.change { claimAchievement(ClubAchievementClaim(api), locked) }
        assertTrue(club.error.value!!.contains("achievement_locked"), club.error.value)
        assertEquals(before, club.dashboard)

        // The nickname no must be refused with invalid_nickname.
        club.nickname.value = "no"
        club.change(ClubProfileSave(api, club.dashboard, club.nickname, club.avatarId, club.badgeId, club.frameId, club.levelFrameId, club.statusId, club.publicProfileEnabled, club.showInLeaderboard))
        assertTrue(club.error.value!!.contains("invalid_nickname"), club.error.value)

        // Expires and revokes this account's tokens, so the next load is expected to show the
        // stale-session message. The last profile must stay in place, and the events part must be
        // marked failed.
        StandIns.control("tokens/expire", """{"account_id": ${api.clientSnapshot().accountId}, "revoke": true}""")
        club.load()
        assertEquals("Сессия устарела. Войдите в аккаунт заново, чтобы открыть Dracon Club.", club.error.value)
        assertEquals(before.profile, club.dashboard.profile)
        assertTrue(club.liveOpsError.value)
    }
}
