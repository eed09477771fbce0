/*
 * Keeps one ID per installation in a text file. The stored trimmed value is reused, and a random
 * UUID is written only when the file is missing or blank.
 */
package ru.zalsarel.dragonvpn.core.network

import java.io.File
import java.util.UUID

class DesktopInstallationIdStore(
    private val file: File = defaultFile(),
) {
    /**
     * Synchronized so that concurrent callers on one instance cannot each generate and write
     * different IDs.
     */
    @Synchronized
    fun getOrCreate(): String {
        val existing = file.takeIf { it.isFile }
            ?.readText()
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        if (existing != null) {
            return existing
        }

        val created = UUID.randomUUID().toString()
        file.parentFile?.mkdirs()
        file.writeText(created)
        return created
    }

    private companion object {
        fun defaultFile(): File {
            // Falls back to AppData\Local under user.home when LOCALAPPDATA is unset or blank.
            val root = System.getenv("LOCALAPPDATA")?.takeIf { it.isNotBlank() }?.let { File(it) }
                ?: File(System.getProperty("user.home"), "AppData\\Local")
            return File(root, "DraconVPN\\secure\\installation-id.txt")
        }
    }
}
