/*
 * Writes a plain-text support report to a timestamped file and returns its path wrapped in a
 * Result. export gathers runtime properties, VPN status and feature settings, an optional account
 * snapshot, and the sanitized tail of three log files under the app directory, then writes the
 * whole report in one call. Any exception while creating directories or writing becomes a failed
 * Result instead of propagating, while a missing or unreadable log only yields a "<no data>"
 * section.
 */
package ru.zalsarel.dragonvpn.core.support

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.ArrayDeque
import ru.zalsarel.dragonvpn.core.logging.SafeLogger
import ru.zalsarel.dragonvpn.core.vpn.VpnFeatureSettings
import ru.zalsarel.dragonvpn.core.vpn.VpnStatus
import ru.zalsarel.dragonvpn.domain.models.DashboardSnapshot

object SupportDiagnostics {

    /**
     * The file-name pattern has no spaces or colons, so it is usable in a path, while the second
     * pattern is for human reading.
     */
    private val fileTimestamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")
    private val viewTimestamp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    fun export(
        dashboard: DashboardSnapshot?,
        vpnStatus: VpnStatus,
        featureSettings: VpnFeatureSettings,
        lastError: String?,
        baseDir: Path = defaultAppDir()
    ): Result<Path> = runCatching {
        val supportDir = baseDir.resolve("support")
        Files.createDirectories(baseDir)
        Files.createDirectories(supportDir)
        // Old exports are cleaned up before the new file exists, so the report written below is
        // never among the files considered for removal.
        SafeLogger.cleanupOldSupportExports(supportDir)

        val outFile = supportDir.resolve("dracon-diagnostics-${LocalDateTime.now().format(fileTimestamp)}.txt")
        val report = buildString {
            appendLine("Dracon VPN diagnostics")
            appendLine("Generated at: ${LocalDateTime.now().format(viewTimestamp)}")
            appendLine("App version: 1.0.9")
            appendLine("Build layout: desktop-sidebar")
            appendLine("Build stamp: 2026-07-28 20:11")
            appendLine("OS: ${System.getProperty("os.name")} ${System.getProperty("os.version")}")
            appendLine("Java: ${System.getProperty("java.version")}")
            appendLine("Backend: https://api.vpn-service.example")
            appendLine()
            appendLine("VPN status: ${vpnStatus.name}")
            appendLine("Last error: ${SafeLogger.sanitize(lastError)}")
            appendLine("Kill switch enabled: ${featureSettings.killSwitchEnabled}")
            appendLine("Split tunnel enabled: ${featureSettings.splitTunnelEnabled}")
            appendLine("Split tunnel apps: ${featureSettings.directProcessPaths.joinToString().ifBlank { "-" }}")
            appendLine()
            appendLine("Account snapshot")
            // With a null dashboard every account line falls back to 0 or "-", so a report can
            // still be produced before any account data has loaded.
            appendLine("User id: ${dashboard?.user?.id ?: 0L}")
            appendLine("User email: ${dashboard?.user?.email ?: "-"}")
            appendLine("User display name: ${dashboard?.user?.displayName ?: "-"}")
            appendLine("Subscription status: ${dashboard?.subscription?.status?.name ?: "-"}")
            appendLine("Subscription days left: ${dashboard?.subscription?.daysLeft ?: 0}")
            appendLine("VPN account status: ${dashboard?.vpn?.status ?: "-"}")
            appendLine("VPN username: ${dashboard?.vpn?.vpnUsername ?: "-"}")
            appendLine("Selected server: ${dashboard?.server?.name ?: "-"}")
            appendLine("Selected country: ${dashboard?.server?.country ?: "-"}")
            appendLine()
            appendLogSection("Application log tail", baseDir.resolve("logs").resolve("app.log"))
            appendLogSection("sing-box log tail", baseDir.resolve("sing-box.log"))
            appendLogSection("xray log tail", baseDir.resolve("xray.log"))
        }

        // Names only resolve to the second, so two exports within the same second share one file
        // and TRUNCATE_EXISTING makes the later one replace the earlier.
        Files.writeString(outFile, report, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)
        outFile
    }

    private fun StringBuilder.appendLogSection(title: String, path: Path, maxLines: Int = 80) {
        appendLine(title)
        appendLine("Path: $path")
        val tail = readTail(path, maxLines)
        if (tail.isNullOrBlank()) {
            appendLine("<no data>")
        } else {
            appendLine(tail)
        }
        appendLine()
    }

    // Returns the last maxLines sanitized lines of the file, or null if missing, blank or unreadable.
    private fun readTail(path: Path, maxLines: Int): String? = runCatching {
        // Because runCatching is inline, this return leaves readTail directly with null rather
        // than only the lambda.
        if (!Files.exists(path)) return null
        Files.newBufferedReader(path).use { reader ->
            val tail = ArrayDeque<String>(maxLines)
            reader.forEachLine { line ->
                if (tail.size == maxLines) tail.removeFirst()
                tail.addLast(SafeLogger.sanitize(line))
            }
            tail.joinToString("\n").ifBlank { null }
        }
    }.getOrNull()

    /**
     * Uses LOCALAPPDATA when it is set and non-blank; otherwise the same AppData\Local location is
     * built under the user home directory.
     */
    private fun defaultAppDir(): Path {
        val localAppData = System.getenv("LOCALAPPDATA")
        return if (localAppData.isNullOrBlank()) {
            Paths.get(System.getProperty("user.home"), "AppData", "Local", "DraconVPN")
        } else {
            Paths.get(localAppData, "DraconVPN")
        }
    }
}
