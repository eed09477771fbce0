/*
 * Persists a set of server ids as one JSON file in a storage directory, by default under the local
 * app data folder. load yields an empty set when the file is missing, unreadable or malformed;
 * save rewrites the whole file with the ids sorted ascending. The directory is created on
 * construction and again before each save.
 */
package ru.zalsarel.dragonvpn.core.storage

import com.google.gson.Gson
import java.io.File

/**
 * Desktop favorites persistence.
 *
 * Keeps favorite server ids in a single JSON file in the app storage directory so
 * they persist across launches.
 */
class FavoriteServersStorage(
    private val storageDir: File = defaultStorageDir(),
) {
    private val gson = Gson()
    private val favoritesFile = File(storageDir, "favorite-servers.json")

    init {
        if (!storageDir.exists()) {
            storageDir.mkdirs()
        }
    }

    fun load(): Set<Long> =
        runCatching {
            if (!favoritesFile.exists()) {
                // This returns from load directly, because runCatching is inline, so getOrElse is
                // skipped.
                return emptySet()
            }

            val payload = gson.fromJson(
                favoritesFile.readText(),
                FavoriteServersPayload::class.java,
            )

            // A null payload or a null list, as from an empty file, gives an empty set.
            payload?.serverIds?.toSet().orEmpty()
        }.getOrElse {
            emptySet()
        }

    fun save(serverIds: Set<Long>) {
        if (!storageDir.exists()) {
            storageDir.mkdirs()
        }

        val json = gson.toJson(
            FavoriteServersPayload(
                serverIds = serverIds.sorted(),
            ),
        )
        favoritesFile.writeText(json)
    }

    private data class FavoriteServersPayload(
        val serverIds: List<Long> = emptyList(),
    )

    companion object {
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
