/*
 * Writes timestamped, masked log lines under a per-user app directory, rotates them by size, and
 * prunes old support exports. The info, warn and error methods all go through append. Append runs
 * sanitize on the message and on any throwable message, then tries each target file in turn,
 * rotating it before the write. Paths are resolved once, when the object initializes. The internal
 * helpers take their paths and limits as parameters with defaults, so they can be run against
 * other directories.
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
    /**
     * Resolved once at object init, so a later change to the environment does not move the log.
     */
    private val appDir = resolveAppDir()
    private val logDir = appDir.resolve("logs")
    private val logFile = logDir.resolve("app.log")
    private val supportDir = appDir.resolve("support")
    private val timestampFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    private val uuidRegex = Regex(
        pattern = "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}",
    )
    private val bearerRegex = Regex(pattern = "Bearer\\s+[A-Za-z0-9._\\-+/=]+", option = RegexOption.IGNORE_CASE)
    private val jwtRegex = Regex(pattern = "\\beyJ[A-Za-z0-9_-]+\\.[A-Za-z0-9._-]+\\.[A-Za-z0-9._-]+\\b")
    private val vlessRegex = Regex(pattern = "vless://\\S+", option = RegexOption.IGNORE_CASE)
    private val passwordRegex = Regex(
        pattern = "(?i)(password\\s*[=:]\\s*)([^,\\s\"'}]+|\"(?:[^\"\\\\]|\\\\.)*\")",
    )
    private val privateKeyRegex = Regex(
        pattern = "(?i)(\"?private[_-]?key\"?\\s*[:=]\\s*)(\"(?:[^\"\\\\]|\\\\.)*\"|[^,\\s}]+)",
    )
    private val tokenValueRegex = Regex(
        pattern = "(?i)(\"?(?:access[_-]?token|refresh[_-]?token)\"?\\s*[:=]\\s*)(\"(?:[^\"\\\\]|\\\\.)*\"|[^,\\s}]+)",
    )
    private val fallbackLogFile = Paths.get(
        System.getProperty("java.io.tmpdir"),
        "DraconVPN",
        "logs",
        "app-fallback.log",
    )

    private const val MAX_LOG_SIZE_BYTES = 512L * 1024L
    private const val MAX_LOG_FILES = 5
    private const val SUPPORT_RETENTION_DAYS = 30L

    fun info(tag: String, message: String) {
        append(level = "INFO", tag = tag, message = message, throwable = null)
    }

    fun warn(tag: String, message: String) {
        append(level = "WARN", tag = tag, message = message, throwable = null)
    }

    fun error(tag: String, message: String, throwable: Throwable? = null) {
        append(level = "ERROR", tag = tag, message = message, throwable = throwable)
    }

    // Masks links, tokens, keys, passwords and UUIDs before text is written to a log.
    fun sanitize(raw: String?): String {
        if (raw.isNullOrBlank()) {
            return ""
        }
        // Order matters: the vless pass runs first, so a UUID inside a link goes away with the
        // whole link, and any bare UUID is caught by the last pass.
        var sanitized = raw
        sanitized = sanitized.replace(vlessRegex, "vless://<hidden>")
        sanitized = sanitized.replace(bearerRegex, "Bearer <hidden>")
        sanitized = sanitized.replace(jwtRegex, "<jwt-hidden>")
        // The $1 group keeps the label, so "password=abc123, x" becomes "password=<hidden>, x".
        sanitized = sanitized.replace(passwordRegex, "$1<hidden>")
        // Quoted and unquoted values alike become a quoted placeholder, e.g. private_key: abc
        // becomes private_key: "<hidden>".
        sanitized = sanitized.replace(privateKeyRegex, "$1\"<hidden>\"")
        sanitized = sanitized.replace(tokenValueRegex, "$1\"<hidden>\"")
        sanitized = sanitized.replace(uuidRegex, "<vless-uuid>")
        return sanitized
    }

    // Shifts app.N.log to app.(N+1).log and moves the current log to app.1.log once it exceeds maxBytes.
    internal fun rotateLogsIfNeeded(
        targetLogDir: Path = logDir,
        targetLogFile: Path = logFile,
        maxBytes: Long = MAX_LOG_SIZE_BYTES,
        maxFiles: Int = MAX_LOG_FILES,
    ) {
        if (!Files.exists(targetLogFile)) {
            return
        }
        // If the size cannot be read it counts as 0, so no rotation happens.
        val currentSize = runCatching { Files.size(targetLogFile) }.getOrDefault(0L)
        if (currentSize < maxBytes) {
            return
        }
        // Shifting from the highest index down means each move lands in a slot already emptied;
        // with maxFiles 5, app.4 overwrites app.5 first and app.1 moves to app.2 last.
        for (index in (maxFiles - 1) downTo 1) {
            val source = targetLogDir.resolve("app.$index.log")
            val destination = targetLogDir.resolve("app.${index + 1}.log")
            if (Files.exists(source)) {
                Files.move(source, destination, StandardCopyOption.REPLACE_EXISTING)
            }
        }
        val firstRotated = targetLogDir.resolve("app.1.log")
        // After this move the live file is gone, and the next write creates it fresh.
        Files.move(targetLogFile, firstRotated, StandardCopyOption.REPLACE_EXISTING)
    }

    internal fun cleanupOldSupportExports(
        targetSupportDir: Path = supportDir,
        retentionDays: Long = SUPPORT_RETENTION_DAYS,
    ) {
        if (!Files.exists(targetSupportDir)) {
            return
        }
        // With 30 days, a file last modified 31 days ago is deleted and one from 29 days ago is
        // kept.
        val cutoff = Instant.now().minus(retentionDays, ChronoUnit.DAYS)
        // Only direct entries are listed and subdirectories are filtered out; use closes the
        // directory stream.
        Files.list(targetSupportDir).use { stream ->
            stream
                .filter { Files.isRegularFile(it) }
                .forEach { file ->
                    val modified = runCatching {
                        Files.getLastModifiedTime(file).toInstant()
                    }.getOrNull() ?: return@forEach
                    if (modified.isBefore(cutoff)) {
                        Files.deleteIfExists(file)
                    }
                }
        }
    }

    internal fun resolveAppDir(
        localAppData: String? = System.getenv("LOCALAPPDATA"),
        userHome: String? = System.getProperty("user.home"),
    ): Path {
        // A whitespace-only LOCALAPPDATA counts as absent, so the home-based path is used.
        val normalizedLocal = localAppData?.trim().orEmpty()
        if (normalizedLocal.isNotBlank()) {
            return Paths.get(normalizedLocal, "DraconVPN")
        }
        // A missing or blank home gives the relative path ./AppData/Local/DraconVPN.
        val normalizedHome = userHome?.trim().orEmpty().ifBlank { "." }
        return Paths.get(normalizedHome, "AppData", "Local", "DraconVPN")
    }

    private fun append(
        level: String,
        tag: String,
        message: String,
        throwable: Throwable?,
    ) {
        val details = if (throwable != null) {
            // An anonymous class has no simple name, so the line carries no type prefix.
            val errorType = throwable::class.simpleName.orEmpty()
            val normalizedType = if (errorType.isBlank()) "" else "$errorType: "
            val errorMessage = sanitize(throwable.message).ifBlank { "" }
            " | $normalizedType$errorMessage"
        } else {
            ""
        }
        val line = "[${LocalDateTime.now().format(timestampFormat)}] [$level] [$tag] ${sanitize(message)}$details" +
            System.lineSeparator()
        // Try the main log first, then the temp-dir fallback; stderr is the last resort.
        val targetFiles = listOf(logFile, fallbackLogFile).distinct()
        var wrote = false
        for (target in targetFiles) {
            if (wrote) {
                break
            }
            runCatching {
                // A target with no parent is skipped without being marked as written.
                val targetDir = target.parent ?: return@runCatching
                Files.createDirectories(targetDir)
                // Rotation uses the target's own directory, so the fallback rotates into app.N.log
                // files in the temp directory.
                rotateLogsIfNeeded(targetLogDir = targetDir, targetLogFile = target)
                Files.writeString(
                    target,
                    line,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE,
                    StandardOpenOption.APPEND,
                )
                // Set only after a successful write; an exception from createDirectories, rotation
                // or the write leaves it false, so the next target is tried.
                wrote = true
            }
        }
        if (!wrote) {
            // A failure on stderr is swallowed too, so logging never throws to the caller.
            runCatching { System.err.print(line) }
        }
    }
}
