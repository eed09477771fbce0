/*
 * Keeps a most-recent-first list of server ids in one JSON file, by default under the local app
 * data folder. record puts an id at the front, drops its older copy, trims the list to the limit
 * and saves it. load returns at most limit ids, or an empty list when the file is missing or
 * unreadable.
 */
package ru.zalsarel.dragonvpn.core.storage

import com.google.gson.Gson
import java.io.File

/**
 * Desktop recent-server persistence.
 *
 * Stores recently used server ids in a lightweight JSON file, most recent first.
 */
class RecentServersStorage(
    private val storageDir: File = defaultStorageDir(),
) {
    private val gson = Gson()
    private val recentFile = File(storageDir, "recent-servers.json")

    init {
        if (!storageDir.exists()) {
            storageDir.mkdirs()
        }
    }

    fun load(limit: Int = DEFAULT_LIMIT): List<Long> =
        runCatching {
            if (!recentFile.exists()) {
                return emptyList()
            }

            val payload = gson.fromJson(
                recentFile.readText(),
                RecentServersPayload::class.java,
            )

            // take keeps at most limit entries; a negative limit throws, and getOrElse turns that
            // into an empty list.
            payload?.serverIds.orEmpty().take(limit)
        }.getOrElse {
            emptyList()
        }

    fun record(serverId: Long, limit: Int = DEFAULT_LIMIT): List<Long> {
        // Example with limit 6 and stored [4, 9, 2]: recording 9 gives [9, 4, 2].
        val updated = buildList {
            add(serverId)
            load(limit)
                .filterNot { it == serverId }
                .forEach(::add)
        }.take(limit)

        save(updated)
        return updated
    }

    fun save(serverIds: List<Long>) {
        if (!storageDir.exists()) {
            storageDir.mkdirs()
        }

        val json = gson.toJson(
            RecentServersPayload(
                serverIds = serverIds.distinct().take(DEFAULT_LIMIT),
            ),
        )
        recentFile.writeText(json)
    }

    private data class RecentServersPayload(
        val serverIds: List<Long> = emptyList(),
    )

    companion object {
        private const val DEFAULT_LIMIT = 6

        private fun defaultStorageDir(): File {
            val localAppData = System.getenv("LOCALAPPDATA")
            return if (!localAppData.isNullOrBlank()) {
                File(localAppData, "DraconVPN")
            } else {
                File(System.getProperty("user.home"), "AppData\\Local\\DraconVPN")
            }
        }
    }
}
