/*
 * Immutable checkpoint with two newest-seen timestamps and an initialized flag. A fresh instance
 * is false, 0 and 0.
 */
package ru.zalsarel.dragonvpn.desktop

data class AccountNotificationCheckpoint(
    val initialized: Boolean = false,
    val newestLiveOpsCreatedAt: Long = 0L,
    val newestSupportReplyAt: Long = 0L,
)
