package ru.zalsarel.dragonvpn.core.vpn

import java.io.BufferedWriter
import java.io.FileWriter
import java.nio.file.Files
import java.nio.file.Path

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * Truncates the log on each start and flushes every line so the file stays current. Once
 * cancelled, lines are still read but dropped; any I/O error silently ends logging, and stdout
 * is still drained so the engine never blocks on a full pipe.
 */
internal fun CoroutineScope.logStdout(currentLogPath: Path, process: Process) {
        try {
            Files.createDirectories(currentLogPath.parent)
            BufferedWriter(FileWriter(currentLogPath.toFile(), false)).use { writer ->
                process.inputStream.bufferedReader().forEachLine { line ->
                    if (!isActive) return@forEachLine
                    // Mask UUIDs (VLESS credentials) before they reach the log file
                    val redacted = Regex("""[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}""").replace(line, "<vless-uuid>")
                    writer.write(redacted)
                    writer.newLine()
                    writer.flush()
                }
            }
        } catch (_: Exception) {
            runCatching { process.inputStream.bufferedReader().forEachLine { } }
        }
    }
