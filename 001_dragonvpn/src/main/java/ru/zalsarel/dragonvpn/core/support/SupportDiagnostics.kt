/*
 * Builds a plain-text support report and can save it to disk. export creates the support folder,
 * runs the cleanup of older exports, asks collect for the text and writes it to a timestamped
 * file, returning any exception inside the Result instead of throwing it. collect writes system
 * properties, VPN state and feature flags, an account snapshot from the optional dashboard,
 * several log excerpts and a runtime-config fingerprint read from the app and agent directories.
 * Each log excerpt goes through readTail, which sanitizes lines and caps sizes, so a missing or
 * huge log yields a placeholder or a bounded excerpt. The object keeps no mutable state; its
 * fields are formatters and limits.
 */
package ru.zalsarel.dragonvpn.core.support

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.ArrayDeque
import ru.zalsarel.dragonvpn.core.logging.SafeLogger
import ru.zalsarel.dragonvpn.core.vpn.VpnFeatureSettings
import ru.zalsarel.dragonvpn.core.vpn.VpnStatus
import ru.zalsarel.dragonvpn.domain.models.DashboardSnapshot

object SupportDiagnostics {
    /**
     * Second-resolution stamp for export file names, so two exports in the same second map to one
     * file and the later write truncates the earlier one.
     */
    private val fileTimestamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")
    private val viewTimestamp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    /**
     * Per-line cap applied in readTail before a line enters the tail buffer.
     */
    private const val MAX_LOG_LINE_CHARS = 8192
    /**
     * Cap on the joined tail; with 80 lines of up to 8192 chars each, a section could reach 655360
     * chars without it.
     */
    private const val MAX_LOG_TAIL_CHARS = 24000

    fun export(
        dashboard: DashboardSnapshot?,
        vpnStatus: VpnStatus,
        featureSettings: VpnFeatureSettings,
        lastError: String?,
        baseDir: Path = defaultAppDir(),
        agentDir: Path = defaultAgentDir()
    ): Result<Path> {
        return runCatching {
            Files.createDirectories(baseDir)
            val supportDir = baseDir.resolve("support")
            Files.createDirectories(supportDir)
            // Cleanup runs before the new file is created, so the file written by this call cannot
            // be among those it sees.
            SafeLogger.cleanupOldSupportExports(supportDir)
            val outFile = supportDir.resolve("dracon-diagnostics-${LocalDateTime.now().format(fileTimestamp)}.txt")
            val content = collect(
                dashboard = dashboard,
                vpnStatus = vpnStatus,
                featureSettings = featureSettings,
                lastError = lastError,
                baseDir = baseDir,
                agentDir = agentDir
            )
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

    fun collect(
        dashboard: DashboardSnapshot?,
        vpnStatus: VpnStatus,
        featureSettings: VpnFeatureSettings,
        lastError: String?,
        baseDir: Path = defaultAppDir(),
        agentDir: Path = defaultAgentDir()
    ): String {
        // A null dashboard, or any null field in it, prints "-" for text and 0 for numbers, so the
        // report keeps the same lines whatever is known.
        val content = buildString {
            appendLine("Dracon VPN diagnostics")
            appendLine("Generated at: ${LocalDateTime.now().format(viewTimestamp)}")
            appendLine("App version: 1.0.35")
            appendLine("Build layout: desktop-sidebar")
            appendLine("Build stamp: 2026-09-27 22:01")
            appendLine("OS: ${System.getProperty("os.name")} ${System.getProperty("os.version")}")
            appendLine("Java: ${System.getProperty("java.version")}")
            appendLine("Backend: https://api.vpn-service.example")
            appendLine()
            appendLine("VPN status: ${vpnStatus.name}")
            appendLine("Last error: ${SafeLogger.sanitize(lastError)}")
            // Routing mode is derived only from the split-tunnel flag, so it always agrees with
            // the next line but one.
            appendLine("Routing mode: ${if (featureSettings.splitTunnelEnabled) "split_tunnel" else "full_tunnel"}")
            appendLine("Kill switch enabled: ${featureSettings.killSwitchEnabled}")
            appendLine("Split tunnel enabled: ${featureSettings.splitTunnelEnabled}")
            // An empty list joins to an empty string, which ifBlank turns into "-".
            appendLine("Split tunnel apps: ${featureSettings.directProcessPaths.joinToString().ifBlank { "-" }}")
            appendLine()
            appendLine("Account snapshot")
            appendLine("User id: ${dashboard?.user?.id ?: 0}")
            appendLine("User email: ${dashboard?.user?.email ?: "-"}")
            appendLine("User display name: ${dashboard?.user?.displayName ?: "-"}")
            appendLine("Subscription status: ${dashboard?.subscription?.status?.name ?: "-"}")
            appendLine("Subscription days left: ${dashboard?.subscription?.daysLeft ?: 0}")
            appendLine("VPN account status: ${dashboard?.vpn?.status ?: "-"}")
            appendLine("VPN username: ${dashboard?.vpn?.vpnUsername ?: "-"}")
            appendLine("Selected server: ${dashboard?.server?.name ?: "-"}")
            appendLine("Selected country: ${dashboard?.server?.country ?: "-"}")
            appendLine()
            // Sections are emitted in a fixed order; a missing file prints its title, path and
            // "<no data>" rather than being skipped.
            appendLogSection("Application log tail", baseDir.resolve("logs").resolve("app.log"))
            appendLogSection("Home Gateway helper diagnostics", baseDir.resolve("logs").resolve("home-gateway-helper.log"))
            appendLogSection("sing-box log tail", baseDir.resolve("sing-box.log"))
            appendLine("Windows Agent diagnostics")
            appendLine("Agent data directory: $agentDir")
            appendAgentRuntimeDiagnostics(agentDir.resolve("runtime"))
            appendLogSection("Agent sing-box log tail", agentDir.resolve("sing-box.log"))
            appendLogSection("Agent service log tail", agentDir.resolve("agent.log"))
            appendLogSection("sing-box process output tail", agentDir.resolve("sing-box-process.log"))
            appendLogSection("xray log tail", baseDir.resolve("xray.log"))
        }
        return content
    }

    /**
     * Writes the same four keys on both branches, so the section's shape never depends on whether
     * a config was found.
     */
    private fun StringBuilder.appendAgentRuntimeDiagnostics(runtimeDir: Path) {
        appendLine("Agent runtime diagnostics")
        appendLine("Runtime directory: $runtimeDir")
        val runtimeConfig = newestRuntimeConfig(runtimeDir)
        if (runtimeConfig == null) {
            appendLine("Runtime config path: -")
            appendLine("Runtime config exists: false")
            appendLine("Runtime config size: -")
            appendLine("Runtime config SHA-256: -")
            appendLine()
            return
        }
        appendLine("Runtime config path: $runtimeConfig")
        appendLine("Runtime config exists: ${Files.isRegularFile(runtimeConfig)}")
        // A size that cannot be read prints -1 rather than aborting the report.
        appendLine("Runtime config size: ${runCatching { Files.size(runtimeConfig) }.getOrDefault(-1L)} bytes")
        appendLine("Runtime config SHA-256: ${sha256(runtimeConfig) ?: "<unavailable>"}")
        appendLine()
    }

    /**
     * Picks the regular file named runtime-*.json with the latest modification time; a missing
     * directory or any listing error gives null.
     */
    private fun newestRuntimeConfig(runtimeDir: Path): Path? = runCatching {
        if (!Files.isDirectory(runtimeDir)) return@runCatching null
        Files.newDirectoryStream(runtimeDir).use { entries ->
            entries
                .filter { path ->
                    val name = path.fileName.toString()
                    Files.isRegularFile(path) && name.startsWith("runtime-") && name.endsWith(".json")
                }
                .maxByOrNull { path ->
                    runCatching { Files.getLastModifiedTime(path).toMillis() }.getOrDefault(Long.MIN_VALUE)
                }
        }
    }.getOrNull()

    /**
     * Streams the file through the digest in buffer-sized chunks, so large configs are never
     * loaded whole; any read error gives null.
     */
    private fun sha256(path: Path): String? = runCatching {
        val digest = MessageDigest.getInstance("SHA-256")
        Files.newInputStream(path).use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                if (read > 0) digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, giving a 64-character string.
        digest.digest().joinToString(separator = "") { byte -> "%02x".format(byte) }
    }.getOrNull()

    private fun StringBuilder.appendLogSection(title: String, path: Path, maxLines: Int = 80) {
        appendLine(title)
        appendLine("Path: $path")
        val tail = readTail(path, maxLines)
        // Null covers a missing or unreadable file; blank covers a file with only empty or
        // whitespace lines.
        if (tail.isNullOrBlank()) {
            appendLine("<no data>")
        } else {
            appendLine(tail)
        }
        appendLine()
    }

    /**
     * The bare return inside runCatching returns null from readTail itself, because runCatching is
     * inline.
     */
    private fun readTail(path: Path, maxLines: Int): String? = runCatching {
        if (!Files.exists(path)) return null
        Files.newBufferedReader(path).useLines { lines ->
            val tail = ArrayDeque<String>(maxLines)
            lines.forEach { line ->
                if (tail.size == maxLines) {
                    tail.removeFirst()
                }
                // Each line is sanitized before truncation, so the length check applies to the
                // sanitized text.
                val sanitized = SafeLogger.sanitize(line)
                tail.addLast(
                    if (sanitized.length > MAX_LOG_LINE_CHARS) {
                        sanitized.take(MAX_LOG_LINE_CHARS) + "\u2026[line truncated]"
                    } else {
                        sanitized
                    }
                )
            }
            // If the joined text exceeds the cap, only its last 24000 chars are kept, so a cut can
            // fall in the middle of the oldest kept line.
            tail.joinToString("\n").takeIf { it.isNotBlank() }?.let { content ->
                if (content.length > MAX_LOG_TAIL_CHARS) {
                    "\u2026[tail truncated]\n" + content.takeLast(MAX_LOG_TAIL_CHARS)
                } else {
                    content
                }
            }
        }
    }.getOrNull()

    /**
     * A blank LOCALAPPDATA is treated like an unset one and falls back to AppData/Local under the
     * user home.
     */
    private fun defaultAppDir(): Path =
        System.getenv("LOCALAPPDATA")?.takeIf { it.isNotBlank() }?.let { Paths.get(it, "DraconVPN") }
            ?: Paths.get(System.getProperty("user.home"), "AppData", "Local", "DraconVPN")

    /**
     * Same rule for the agent directory: an unset or blank PROGRAMDATA falls back to a fixed path
     * on drive C.
     */
    private fun defaultAgentDir(): Path =
        System.getenv("PROGRAMDATA")?.takeIf { it.isNotBlank() }?.let {
            Paths.get(it, "DraconVPN", "Agent")
        } ?: Paths.get("C:", "ProgramData", "DraconVPN", "Agent")
}
