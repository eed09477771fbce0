package ru.zalsarel.dragonvpn.game

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.serialization.json.Json

class DragonPetStorage(
    private val file: File = File(defaultStorageDir(), "dragon-pet.json"),
) {
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /** A missing, empty or unreadable file gives the default pet; a missing key takes its default. */
    fun load(): DragonPetState =
        runCatching { json.decodeFromString(DragonPetState.serializer(), file.readText()) }
            .getOrElse { DragonPetState() }

    fun save(state: DragonPetState) {
        file.absoluteFile.parentFile.mkdirs()
        // Written beside the real file and moved over it, so a failed write leaves the old state.
        val temporary = File(file.absoluteFile.parentFile, file.name + ".tmp")
        temporary.writeText(json.encodeToString(DragonPetState.serializer(), state))
        Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }

    companion object {
        private fun defaultStorageDir(): File {
            val localAppData = System.getenv("LOCALAPPDATA")
            return if (!localAppData.isNullOrBlank()) {
                File(localAppData, "DraconVPN")
            } else {
                File(System.getProperty("user.home"), "AppData/Local/DraconVPN")
            }
        }
    }
}
