package ru.zalsarel.dragonvpn.core.vpn

import java.io.BufferedWriter
import java.io.FileWriter
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.runStdoutLogger(
    currentLogPath: Path,
    process: Process,
) {
    try {
        Files.createDirectories(currentLogPath.parent)
        // Opened with append false, so each run truncates the previous log; flushing every line
        // keeps it current if the engine dies.
        BufferedWriter(FileWriter(currentLogPath.toFile(), false)).use { writer ->
            process.inputStream
                .bufferedReader()
                .forEachLine { line ->
                    if (!isActive) {
                        // This skips only the current line; reading continues until stdout closes.
                        return@forEachLine
                    }
                    // Mask VLESS UUIDs so credentials never reach the log file.
                    val safeLine = VLESS_UUID_RX.replace(line, "<vless-uuid>")
                    writer.write(safeLine)
                    writer.newLine()
                    writer.flush()
                }
        }
    } catch (e: Exception) {
        // Log capture is best-effort; keep draining stdout so the engine never blocks on a full pipe.
        runCatching { process.inputStream.bufferedReader().forEachLine { } }
    }
}

/**
 * Any UUID-shaped hex text is masked, not only VLESS ids.
 */
private val VLESS_UUID_RX = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")
