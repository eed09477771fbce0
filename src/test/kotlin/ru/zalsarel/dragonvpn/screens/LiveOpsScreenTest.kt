/*
 * Calls the LiveOps handlers liveOpsInitialLoad, liveOpsMarkRead and liveOpsClaimReward directly,
 * with plain mutableStateOf holders in place of a composition, and then reads those holders. The
 * class fields act as the screen's state: every handler gets the same holders, and the unread
 * count comes back through a callback that stores it in unread. Each test registers a fresh
 * account and loads it before acting, and expects its inbox to hold exactly one reward item and
 * one plain message.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.runtime.mutableStateOf
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import ru.zalsarel.dragonvpn.StandIns
import ru.zalsarel.dragonvpn.client.LiveOpsInboxItemSnapshot
import ru.zalsarel.dragonvpn.client.LiveOpsSnapshot
import ru.zalsarel.dragonvpn.core.storage.TokenStorage
import ru.zalsarel.dragonvpn.desktop.createDragonApi

/** The LiveOps screen's load, read and reward claim against the backend stand-in. */
class LiveOpsScreenTest {
    private val api by lazy { StandIns.backendUrl.let { createDragonApi(TokenStorage()) } }
    private val busyId = mutableStateOf<String?>(null)
    private val notice = mutableStateOf<String?>(null)
    private val loading = mutableStateOf(true)
    private val snapshot = mutableStateOf<LiveOpsSnapshot?>(null)
    private val error = mutableStateOf<String?>(null)
    private val inbox = mutableStateOf<List<LiveOpsInboxItemSnapshot>>(emptyList())
    private val inboxError = mutableStateOf<String?>(null)
    /**
     * Stays -1 until a handler reports a count, so a missing callback fails the first unread
     * assertion.
     */
    private var unread = -1

    private suspend fun signedInAndLoaded() {
        // nanoTime keeps the login unique across runs. The token is saved before the load, and
        // every test relies on that order.
        TokenStorage().saveTokens(checkNotNull(api.register(null, "events-${System.nanoTime()}", "stand-in-password").token))
        liveOpsInitialLoad(loading, api, { unread = it }, snapshot, error, inbox, inboxError)
    }

    private suspend fun markRead(item: LiveOpsInboxItemSnapshot) =
        liveOpsMarkRead(busyId, item, api, notice, loading, { unread = it }, snapshot, error, inbox, inboxError)

    private suspend fun claim(item: LiveOpsInboxItemSnapshot) =
        liveOpsClaimReward(busyId, item, api, notice, loading, { unread = it }, snapshot, error, inbox, inboxError)

    /**
     * first throws if the id is gone, so a handler that drops an item fails the test.
     */
    private fun item(id: String) = inbox.value.first { it.id == id }

    @Test
    fun readAndRewardClaimChangeTheInboxAndUnreadCount() = runBlocking {
        signedInAndLoaded()
        assertEquals(2, unread)
        assertEquals("season.spring", snapshot.value?.activeSeason?.contentKey)
        // single on each side of the partition asserts exactly one reward item and one message.
        val (gift, welcome) = inbox.value.partition { it.reward != null }.let { it.first.single() to it.second.single() }

        markRead(welcome)
        assertEquals("Сообщение отмечено прочитанным.", notice.value)
        assertEquals("read", item(welcome.id).state)
        // Reading the message lowers the count from 2 to 1.
        assertEquals(1, unread)

        claim(gift)
        assertEquals("Награда получена.", notice.value)
        assertEquals("claimed", item(gift.id).reward?.state)
        // Claiming the gift takes the count from 1 to 0, and busyId is cleared once the handler
        // ends.
        assertEquals(0, unread)
        assertNull(busyId.value)
        assertNull(error.value)
    }

    @Test
    fun secondClaimIsRefusedAndLeavesTheInbox() = runBlocking {
        signedInAndLoaded()
        val gift = inbox.value.first { it.reward != null }
        claim(gift)
        val after = inbox.value
        // Cleared so the assertion below proves the refused claim set no notice.
        notice.value = null
        claim(gift)
        assertEquals("Конфликт: reward_already_claimed", error.value)
        assertNull(notice.value)
        // Compares whole lists, so any change to an item after the refusal fails here.
        assertEquals(after, inbox.value)
    }
}
