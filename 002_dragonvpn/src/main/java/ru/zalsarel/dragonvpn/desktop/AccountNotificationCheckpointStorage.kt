/*
 * Stores an AccountNotificationCheckpoint as a Java properties file, by default in the user's
 * local app data folder. load and save share only the path and run independently. Both swallow
 * every exception: a failed read returns an all-default checkpoint, and a failed write is silently
 * dropped.
 */
package ru.zalsarel.dragonvpn.desktop

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import java.util.Properties

class AccountNotificationCheckpointStorage(
    private val path: Path = defaultPath(),
) {
    /**
     * A missing file and any read or parse failure both return the default checkpoint, so callers
     * cannot tell a broken file from a first run.
     */
    fun load(): AccountNotificationCheckpoint = runCatching {
        if (!Files.exists(path)) return@runCatching AccountNotificationCheckpoint()
        val properties = Properties()
        Files.newInputStream(path).use(properties::load)
        AccountNotificationCheckpoint(
            initialized = properties.getProperty("initialized").toBoolean(),
            newestLiveOpsCreatedAt = properties.getProperty("liveops_created_at").toLongOrNull() ?: 0L,
            newestSupportReplyAt = properties.getProperty("support_reply_at").toLongOrNull() ?: 0L,
        )
    }.getOrDefault(AccountNotificationCheckpoint())

    fun save(checkpoint: AccountNotificationCheckpoint) {
        runCatching {
            // Parent folders are created first because newOutputStream does not create them.
            Files.createDirectories(path.parent)
            val properties = Properties().apply {
                setProperty("initialized", checkpoint.initialized.toString())
                setProperty("liveops_created_at", checkpoint.newestLiveOpsCreatedAt.toString())
                setProperty("support_reply_at", checkpoint.newestSupportReplyAt.toString())
            }
            // TRUNCATE_EXISTING removes the old file's trailing bytes, so shorter new content
            // leaves no stale keys.
            Files.newOutputStream(
                path,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
            ).use { output ->
                properties.store(output, "Dracon VPN account notification checkpoint")
            }
        }
    }

    companion object {
        private fun defaultPath(): Path {
            // A non-blank LOCALAPPDATA takes priority; otherwise the path falls back to
            // user.home/AppData/Local.
            val base = System.getenv("LOCALAPPDATA")?.takeIf { it.isNotBlank() }
                ?: Paths.get(System.getProperty("user.home"), "AppData", "Local").toString()
            return Paths.get(base, "DraconVPN", "account-notifications.properties")
        }
    }
}
