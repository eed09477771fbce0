package ru.zalsarel.dragonvpn.desktop

import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import javax.swing.JOptionPane
import ru.zalsarel.dragonvpn.core.logging.SafeLogger

/**
 * Guarantees that only one desktop process holds the lock file in the app data directory.
 *
 * Single-instance guard: blocks duplicate desktop launches.
 */
class SingleInstanceGuard private constructor(
    private val channel: FileChannel,
    private val lock: FileLock
) : AutoCloseable {

    /** Releases the process lock and closes the lock file. */
    override fun close() {
        // Each step is wrapped on its own, so a failing release still lets the channel close.
        runCatching { lock.release() }
        runCatching { channel.close() }
    }

    companion object {
        /**
         * Acquires the application instance lock or notifies the user when another instance is already running.
         */
        fun acquireOrNull(): SingleInstanceGuard? {
            // A blank LOCALAPPDATA counts as unset; both branches end in the same DraconVPN folder
            // under AppData\Local.
            val appDir: Path = System.getenv("LOCALAPPDATA")
                ?.takeIf { it.isNotBlank() }
                ?.let { Paths.get(it, "DraconVPN") }
                ?: Paths.get(System.getProperty("user.home"), "AppData", "Local", "DraconVPN")
            Files.createDirectories(appDir)
            val lockPath = appDir.resolve("desktop-app.lock")
            val channel = FileChannel.open(lockPath, StandardOpenOption.CREATE, StandardOpenOption.WRITE)
            // A null from tryLock means another process holds the lock. A lock already held in
            // this JVM throws, and runCatching turns that into null too, so both count as a
            // duplicate launch.
            val lock = runCatching { channel.tryLock() }.getOrNull()
            if (lock == null) {
                SafeLogger.warn("SingleInstanceGuard", "Blocked duplicate desktop app launch")
                // The channel is closed before returning so a rejected launch leaves no open
                // handle.
                runCatching { channel.close() }
                runCatching {
                    JOptionPane.showMessageDialog(
                        null,
                        "Dracon VPN уже запущен. Используйте открытое окно или закройте лишние экземпляры.",
                        "Dracon VPN",
                        JOptionPane.INFORMATION_MESSAGE
                    )
                }
                return null
            }
            SafeLogger.info("SingleInstanceGuard", "Primary desktop app instance acquired")
            // The lock lasts until close() or process exit, so the caller must keep this guard
            // until shutdown.
            return SingleInstanceGuard(channel, lock)
        }
    }
}
