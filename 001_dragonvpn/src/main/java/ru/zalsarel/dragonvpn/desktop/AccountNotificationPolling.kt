/*
 * Runs until the coroutine's scope is cancelled, one pass per minute: each pass loads the saved
 * checkpoint, reads the live-ops sources and then support tickets, and saves an updated
 * checkpoint. The two sources sit in separate runCatching blocks, so one failing does not stop the
 * other from being checked. Both filter against the checkpoint as loaded, not against the values
 * advanced during the pass.
 */
package ru.zalsarel.dragonvpn.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import ru.zalsarel.dragonvpn.core.network.DragonApiImpl

/**
 * Checks the live-ops inbox and support tickets once a minute, shows a tray notification
 * for the newest unseen item and stores the newest timestamps seen.
 */
internal suspend fun CoroutineScope.pollAccountNotifications(
    accountNotificationStorage: AccountNotificationCheckpointStorage,
    api: DragonApiImpl,
    liveOpsUnreadCount: MutableState<Int>,
    trayManager: TrayManager,
) {
    while (isActive) {
        // Reloaded at the start of every pass rather than kept in memory between passes.
        val checkpoint = accountNotificationStorage.load()
        var newestLiveOps = checkpoint.newestLiveOpsCreatedAt
        var newestSupportReply = checkpoint.newestSupportReplyAt
        val liveOpsResult = runCatching {
            val snapshot = api.liveOpsSnapshot()
            liveOpsUnreadCount.value = snapshot.unreadCount
            val inbox = api.liveOpsInbox()
            // Items must still be unread and newer than the stored mark; ascending order puts the
            // newest last for lastOrNull.
            val unreadItems = inbox.items
                .filter { it.state == "unread" && it.createdAt > checkpoint.newestLiveOpsCreatedAt }
                .sortedBy { it.createdAt }
            // The mark advances over every inbox item, read ones included; an empty inbox gives
            // 0L, so maxOf keeps the stored value. Example: stored 100, items at 90 and 150 gives
            // 150.
            newestLiveOps = maxOf(newestLiveOps, inbox.items.maxOfOrNull { it.createdAt } ?: 0L)
            // Until the checkpoint is initialized, passes only record timestamps, so old items are
            // not announced; the unread count above is updated regardless of opt-in.
            if (checkpoint.initialized && snapshot.preferences.appMessageOptIn) {
                // At most one notification per pass, for the newest matching item, even when
                // several are new.
                unreadItems.lastOrNull()?.let { item ->
                    trayManager.showNotification(
                        title = item.presentation.title.ifBlank { "Nimbus Lounge" },
                        message = item.presentation.body.ifBlank { "В клубе появилось новое событие." },
                    )
                }
            }
        }
        val supportResult = runCatching {
            val tickets = api.supportTickets()
            val replies = tickets.items
                .filter { it.lastSupportMessageAt > checkpoint.newestSupportReplyAt }
                .sortedBy { it.lastSupportMessageAt }
            // Same rule as the live-ops mark: every ticket counts, and no tickets leaves the
            // stored value.
            newestSupportReply = maxOf(newestSupportReply, tickets.items.maxOfOrNull { it.lastSupportMessageAt } ?: 0L)
            if (checkpoint.initialized) {
                // Support replies do not depend on the app-message opt-in; the message text is cut
                // to 160 characters.
                replies.lastOrNull()?.let { ticket ->
                    trayManager.showNotification(
                        title = "Ответ поддержки Nimbus",
                        message = "Обращение #${ticket.id}: ${ticket.lastMessageText.take(160)}",
                    )
                }
            }
        }
        // Saved even when both requests fail. The timestamps then stay as loaded, and initialized
        // becomes true only once both sources have been read successfully.
        accountNotificationStorage.save(
            AccountNotificationCheckpoint(
                initialized = checkpoint.initialized || (liveOpsResult.isSuccess && supportResult.isSuccess),
                newestLiveOpsCreatedAt = newestLiveOps,
                newestSupportReplyAt = newestSupportReply,
            ),
        )
        delay(60_000L)
    }
}
