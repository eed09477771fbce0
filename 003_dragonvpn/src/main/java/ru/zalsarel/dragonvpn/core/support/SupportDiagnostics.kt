/*
 * Builds a plain-text support report and writes it to a timestamped file in a "support" folder
 * under the app data directory. export creates the folders and asks SafeLogger to prune old
 * exports. It then assembles a header, the VPN status and feature settings, an account snapshot
 * from the optional dashboard, and the tails of three log files through appendLogSection and
 * readTail. Any exception thrown inside export is returned as a failed Result instead of
 * propagating. The last error and every log line pass through SafeLogger.sanitize before they are
 * written.
 */
package ru.zalsarel.dragonvpn.core.support

import ru.zalsarel.dragonvpn.core.logging.SafeLogger
import ru.zalsarel.dragonvpn.core.vpn.VpnFeatureSettings
import ru.zalsarel.dragonvpn.core.vpn.VpnStatus
import ru.zalsarel.dragonvpn.domain.models.DashboardSnapshot
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.ArrayDeque

object SupportDiagnostics {
    /**
     * This pattern has no spaces or colons, so it can go into a file name; viewTimestamp gives the
     * readable form for the report header.
     */
    private val fileTimestamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")
    private val viewTimestamp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    fun export(
        dashboard: DashboardSnapshot?,
        vpnStatus: VpnStatus,
        featureSettings: VpnFeatureSettings,
        lastError: String?,
        baseDir: Path = defaultAppDir()
    ): Result<Path> {
        // Failures in creating folders, cleanup or writing become Result.failure, so callers must
        // check the Result.
        return runCatching {
            Files.createDirectories(baseDir)
            val supportDir = baseDir.resolve("support")
            Files.createDirectories(supportDir)
            // Cleanup runs before the new file exists, so this pass cannot remove the export being
            // created.
            SafeLogger.cleanupOldSupportExports(supportDir)

            // Names have one-second precision, so two exports in the same second get the same name
            // and the later write truncates the earlier file.
            val outFile = supportDir.resolve(
                "dracon-diagnostics-${LocalDateTime.now().format(fileTimestamp)}.txt"
            )

            val content = buildString {
                appendLine("Dracon VPN diagnostics")
                appendLine("Generated at: ${LocalDateTime.now().format(viewTimestamp)}")
                appendLine("App version: 1.0.6")
                appendLine("Build layout: desktop-sidebar")
                appendLine("Build stamp: 2026-06-07 03:33")
                appendLine("OS: ${System.getProperty("os.name")} ${System.getProperty("os.version")}")
                appendLine("Java: ${System.getProperty("java.version")}")
                appendLine("Backend: https://api.backend.example")
                appendLine()

                appendLine("VPN status: ${vpnStatus.name}")
                appendLine("Last error: ${SafeLogger.sanitize(lastError)}")
                appendLine("Kill switch enabled: ${featureSettings.killSwitchEnabled}")
                appendLine("Split tunnel enabled: ${featureSettings.splitTunnelEnabled}")
                // joinToString separates entries with ", ". An empty list gives an empty string,
                // which ifBlank turns into "-".
                appendLine("Split tunnel apps: ${featureSettings.directProcessPaths.joinToString().ifBlank { "-" }}")
                appendLine()

                appendLine("Account snapshot")
                // A null dashboard, or a null nested part, falls back to 0 or "-", so the report
                // always lists every field.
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

                // All three log paths are resolved against baseDir. A missing file appears as "<no
                // data>".
                appendLogSection("Application log tail", baseDir.resolve("logs").resolve("app.log"))
                appendLogSection("sing-box log tail", baseDir.resolve("sing-box.log"))
                appendLogSection("xray log tail", baseDir.resolve("xray.log"))
            }

            Files.writeString(
                outFile,
                content,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE
            )
            outFile
        }
    }

    private fun StringBuilder.appendLogSection(title: String, path: Path, maxLines: Int = 80) {
        appendLine(title)
        appendLine("Path: $path")
        val tail = readTail(path, maxLines)
        // readTail returns null for missing, unreadable or all-blank files, so this one check
        // covers all of these cases.
        if (tail.isNullOrBlank()) {
            appendLine("<no data>")
        } else {
            appendLine(tail)
        }
        appendLine()
    }

    // Keeps only the last maxLines sanitized lines of the file; null if missing, blank or unreadable.
    private fun readTail(path: Path, maxLines: Int): String? {
        return runCatching {
            // The labelled return leaves only the lambda, giving null without an exception.
            if (!Files.exists(path)) return@runCatching null
            Files.newBufferedReader(path).useLines { lines ->
                val tail = ArrayDeque<String>(maxLines)
                lines.forEach { line ->
                    if (tail.size == maxLines) {
                        tail.removeFirst()
                    }
                    tail.addLast(SafeLogger.sanitize(line))
                }
                tail.joinToString(separator = "\n").ifBlank { null }
            }
        }.getOrNull()
    }

    /**
     * LOCALAPPDATA is used when set and not blank. Otherwise the path is built from user.home plus
     * AppData/Local.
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
