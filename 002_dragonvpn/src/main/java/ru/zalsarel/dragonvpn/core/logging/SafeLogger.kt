/*
 * Appends timestamped, level- and tag-marked lines to one log file under the user's home
 * directory, after masking secrets in the text. Each info, warn or error call goes through append.
 * append creates the log directory, rotates the file once it reaches the size limit, deletes old
 * support exports, then sanitizes the message and writes one line. Every failure inside append is
 * swallowed, so a failed write never reaches callers. Rotation and cleanup take their paths and
 * limits as parameters with defaults, so they can run against other directories.
 */
package ru.zalsarel.dragonvpn.core.logging

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.time.Instant
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlin.text.Regex
import kotlin.text.RegexOption

object SafeLogger {
    private val appDir: Path = Paths.get(System.getProperty("user.home"), "AppData", "Local", "DraconVPN")
    private val logDir: Path = appDir.resolve("logs")
    private val logFile: Path = logDir.resolve("app.log")
    private val supportDir: Path = appDir.resolve("support")

    private val timestampFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    /**
     * 512 * 1024 = 524288 bytes. Rotation triggers when the current file is at or above this size.
     */
    private const val MAX_LOG_SIZE_BYTES = 512 * 1024L
    /**
     * With 5, rotation keeps app.1.log through app.5.log, and the previous app.5.log is
     * overwritten.
     */
    private const val MAX_LOG_FILES = 5
    private const val SUPPORT_RETENTION_DAYS = 30L

    /**
     * This is applied last in sanitize, so UUIDs inside vless links have already been removed with
     * the link, and only bare UUIDs become <vless-uuid>.
     */
    private val uuidRegex = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")
    private val bearerRegex = Regex("Bearer\\s+[A-Za-z0-9._\\-+/=]+", RegexOption.IGNORE_CASE)
    private val jwtRegex = Regex("\\beyJ[A-Za-z0-9_-]+\\.[A-Za-z0-9._-]+\\.[A-Za-z0-9._-]+\\b")
    private val vlessRegex = Regex("vless://\\S+", RegexOption.IGNORE_CASE)
    /**
     * Group 1 keeps the key and separator, so "$1<hidden>" preserves "password=". The value is
     * either unquoted text up to a comma, whitespace, quote or brace, or a whole quoted string
     * with escapes.
     */
    private val passwordRegex = Regex("""(?i)(password\s*[=:]\s*)([^,\s"'}]+|"(?:[^"\\]|\\.)*")""")
    private val privateKeyRegex = Regex("""(?i)("?private[_-]?key"?\s*[:=]\s*)("(?:[^"\\]|\\.)*"|[^,\s}]+)""")
    private val tokenValueRegex = Regex("""(?i)("?(?:access[_-]?token|refresh[_-]?token)"?\s*[:=]\s*)("(?:[^"\\]|\\.)*"|[^,\s}]+)""")

    fun info(tag: String, message: String) {
        append("INFO", tag, message, null)
    }

    fun warn(tag: String, message: String) {
        append("WARN", tag, message, null)
    }

    fun error(tag: String, message: String, throwable: Throwable? = null) {
        append("ERROR", tag, message, throwable)
    }

    /** Masks VLESS links, bearer tokens, JWTs, passwords, private keys, access/refresh tokens and UUIDs. */
    fun sanitize(raw: String?): String {
        // Null, empty or whitespace-only input yields an empty string, so nothing follows the tag
        // in the line.
        if (raw.isNullOrBlank()) return ""
        var sanitized = raw
        sanitized = sanitized.replace(vlessRegex, "vless://<hidden>")
        sanitized = sanitized.replace(bearerRegex, "Bearer <hidden>")
        sanitized = sanitized.replace(jwtRegex, "<jwt-hidden>")
        sanitized = sanitized.replace(passwordRegex, "$1<hidden>")
        // The hidden value is always written in quotes, even when the original was unquoted:
        // private_key=abc becomes private_key="<hidden>".
        sanitized = sanitized.replace(privateKeyRegex, """$1"<hidden>"""")
        sanitized = sanitized.replace(tokenValueRegex, """$1"<hidden>"""")
        sanitized = sanitized.replace(uuidRegex, "<vless-uuid>")
        return sanitized
    }

    // Shifts app.N.log to app.(N+1).log and moves the current log to app.1.log once it reaches maxBytes.
    internal fun rotateLogsIfNeeded(
        targetLogDir: Path = logDir,
        targetLogFile: Path = logFile,
        maxBytes: Long = MAX_LOG_SIZE_BYTES,
        maxFiles: Int = MAX_LOG_FILES
    ) {
        if (!Files.exists(targetLogFile)) return
        // A failed size read counts as 0, so the file stays in place.
        val currentSize = runCatching { Files.size(targetLogFile) }.getOrDefault(0L)
        if (currentSize < maxBytes) return

        // The loop walks from the highest index down, so each file moves into a slot already
        // emptied. With maxFiles 5 it moves 4→5, 3→4, 2→3 and 1→2.
        for (index in maxFiles - 1 downTo 1) {
            val source = targetLogDir.resolve("app.$index.log")
            val dest = targetLogDir.resolve("app.${index + 1}.log")
            if (Files.exists(source)) {
                Files.move(source, dest, StandardCopyOption.REPLACE_EXISTING)
            }
        }
        val first = targetLogDir.resolve("app.1.log")
        // After this the current log path no longer exists until the next write recreates it.
        Files.move(targetLogFile, first, StandardCopyOption.REPLACE_EXISTING)
    }

    internal fun cleanupOldSupportExports(
        targetSupportDir: Path = supportDir,
        retentionDays: Long = SUPPORT_RETENTION_DAYS
    ) {
        if (!Files.exists(targetSupportDir)) return
        // With 30 days, a file last modified 31 days ago falls before the cutoff and is deleted.
        // Files whose time can't be read are kept.
        val cutoff = Instant.now().minus(retentionDays, ChronoUnit.DAYS)
        // use closes the directory stream. Only regular files are checked, so subdirectories are
        // never removed.
        Files.list(targetSupportDir).use { paths ->
            paths.filter { Files.isRegularFile(it) }.forEach { path ->
                val modifiedAt = runCatching { Files.getLastModifiedTime(path).toInstant() }.getOrNull()
                if (modifiedAt != null && modifiedAt.isBefore(cutoff)) {
                    Files.deleteIfExists(path)
                }
            }
        }
    }

    private fun append(level: String, tag: String, message: String, throwable: Throwable?) {
        // Any exception from directory creation, rotation, cleanup or the write is swallowed, and
        // that line is lost.
        runCatching {
            Files.createDirectories(logDir)
            // Rotation runs before the write, so the file can pass maxBytes by one line until the
            // next call rotates it.
            rotateLogsIfNeeded()
            cleanupOldSupportExports()

            val timestamp = LocalDateTime.now().format(timestampFormat)
            val safeMessage = sanitize(message)
            // Only the throwable's message is logged, sanitized and after " | ". A null or blank
            // message adds nothing, and no stack trace is written.
            val throwSuffix = throwable?.message?.takeIf { it.isNotBlank() }?.let { " | ${sanitize(it)}" }.orEmpty()
            val line = "[$timestamp] [$level] [$tag] $safeMessage$throwSuffix${System.lineSeparator()}"
            // CREATE with APPEND makes the file on the first write or after rotation, and
            // otherwise adds to its end.
            Files.writeString(
                logFile,
                line,
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE,
                StandardOpenOption.APPEND
            )
        }
    }
}
