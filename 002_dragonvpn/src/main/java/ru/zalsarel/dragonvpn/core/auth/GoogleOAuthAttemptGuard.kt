/*
 * Allows only one Google OAuth attempt at a time across processes by holding an exclusive OS file
 * lock. acquire opens or creates a lock file under the local application data directory and
 * returns a guard that owns both the channel and the lock. If the lock is already held, acquire
 * returns a failure instead. Callers must close the guard to release the lock.
 */
package ru.zalsarel.dragonvpn.core.auth

import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardOpenOption

/** Один exclusive OS lock на текущего пользователя Windows для всех JVM процесса. */
class GoogleOAuthAttemptGuard private constructor(
    private val channel: FileChannel,
    private val lock: FileLock,
) : AutoCloseable {
    companion object {
        fun acquire(): Result<GoogleOAuthAttemptGuard> = runCatching {
            // Falls back to user.home/AppData/Local when LOCALAPPDATA is unset or blank.
            val localAppData = System.getenv("LOCALAPPDATA")
                ?.takeIf { it.isNotBlank() }
                ?.let(Paths::get)
                ?: Paths.get(System.getProperty("user.home"), "AppData", "Local")
            val appDir = localAppData.resolve("DraconVPN").apply { Files.createDirectories(this) }
            val lock = appDir.resolve("google-oauth.lock")
            val channel = FileChannel.open(lock, StandardOpenOption.CREATE, StandardOpenOption.WRITE)
            // tryLock returns null when another process holds the lock, and it throws when this
            // JVM already holds it. In both cases the channel is closed before failing, so no file
            // handle is left open.
            val fileLock = runCatching { channel.tryLock() }
                .onFailure { runCatching { channel.close() } }
                .getOrThrow()
                ?: run {
                    runCatching { channel.close() }
                    throw IllegalStateException("Авторизация через Google уже выполняется. Закройте лишние окна Dracon VPN и завершите текущий вход в браузере.")
                }
            GoogleOAuthAttemptGuard(channel, fileLock)
        }
    }

    override fun close() {
        // Each step is wrapped separately so that a failed release still lets the channel close.
        runCatching { lock.release() }
        runCatching { channel.close() }
    }
}
