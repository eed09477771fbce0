/*
 * Points the current Windows user's WinInet proxy at a local HTTP port and later puts the earlier
 * proxy values back. Values are read, written and deleted by running reg.exe on the Internet
 * Settings key, and each change is followed by a PowerShell call that makes WinInet reload. Before
 * the first change, the prior values are kept in memory and written to a properties file under the
 * user's home. Because of that file, restore still works after a restart, and a later run can undo
 * a proxy that an earlier one left behind.
 */
package ru.zalsarel.dragonvpn.core.vpn

import java.net.Socket
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Locale
import java.util.Properties
import java.util.concurrent.TimeUnit

class SystemProxyController : ProxyController {
    /**
     * Set on the first enable and cleared by restore, so repeated enable calls keep the values
     * from before the first call, not the proxy this class wrote.
     */
    private var snapshot: ProxySnapshot? = null

    override fun enable(httpPort: Int) {
        // Runs first so a stale loopback proxy from an earlier run is undone and its file deleted;
        // loadSnapshot then finds nothing and readCurrent captures the user's real settings.
        restoreDeadLoopbackProxyIfNeeded()
        if (snapshot == null) {
            // A snapshot saved by an earlier session still holds the user's own settings, so it
            // is reused instead of reading the current values.
            snapshot = loadSnapshot() ?: readCurrent().also(::saveSnapshot)
        }
        // A failing regAdd throws, but the snapshot stays set, so restore can still undo whatever
        // was already written.
        regAdd("ProxyEnable", "REG_DWORD", "1")
        regAdd("ProxyServer", "REG_SZ", proxyServerValue(httpPort))
        regAdd("ProxyOverride", "REG_SZ", withLocalProxyBypass(snapshot?.proxyOverride))
        refreshWindowsProxySettings()
    }

    override fun restore() {
        // The in-memory snapshot wins, the file is the fallback, and with neither the registry is
        // left untouched.
        val saved = snapshot ?: loadSnapshot() ?: return
        restoreSnapshot(saved)
        snapshot = null
        runCatching { Files.deleteIfExists(SNAPSHOT_PATH) }
    }

    private fun readCurrent(): ProxySnapshot = ProxySnapshot(
        proxyEnable = regQuery("ProxyEnable"),
        proxyServer = regQuery("ProxyServer"),
        proxyOverride = regQuery("ProxyOverride"),
    )

    companion object {
        private const val INTERNET_SETTINGS = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings"
        private const val NULL_VALUE = "<null>"
        private val SNAPSHOT_PATH: Path = Paths.get(
            System.getProperty("user.home"),
            "AppData",
            "Local",
            "DraconVPN",
            "proxy-snapshot.properties",
        )

        // Undoes a loopback proxy that is still enabled although nothing listens on its port anymore.
        fun restoreDeadLoopbackProxyIfNeeded() {
            val current = readCurrentStatic()
            // reg query prints DWORD data in hex, so a disabled proxy reads as 0x0; an absent
            // value counts as disabled.
            val enabled = current.proxyEnable != null && current.proxyEnable != "0" && current.proxyEnable != "0x0"
            val port = loopbackProxyPort(current.proxyServer)
            // Nothing changes unless the proxy is enabled, names a loopback port, and connecting
            // to that port fails.
            if (!enabled || port == null || isPortOpen(port)) return

            val saved = loadSnapshot()
            if (saved != null) {
                restoreSnapshot(saved)
                runCatching { Files.deleteIfExists(SNAPSHOT_PATH) }
            } else {
                regAdd("ProxyEnable", "REG_DWORD", "0")
                refreshWindowsProxySettings()
            }
        }

        internal fun proxyServerValue(httpPort: Int): String =
            "http=127.0.0.1:$httpPort;https=127.0.0.1:$httpPort"

        internal fun loopbackProxyPort(proxyServer: String?): Int? {
            if (proxyServer == null) return null
            val match = Regex("""(?:^|[=;\s])(?:https?://)?(?:127\.0\.0\.1|localhost):(\d{2,5})""")
                .find(proxyServer)
                ?: return null
            return match.groupValues.getOrNull(1)?.toIntOrNull()
                ?.takeIf { it in 1..65535 }
        }

        internal fun withLocalProxyBypass(existing: String?): String {
            val values = (existing ?: "")
                .split(";")
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .toMutableList()
            listOf("localhost", "127.0.0.1", "<local>").forEach { required ->
                if (values.none { it.equals(required, ignoreCase = true) }) values.add(required)
            }
            return values.joinToString(";")
        }

        private fun readCurrentStatic(): ProxySnapshot = ProxySnapshot(
            proxyEnable = regQuery("ProxyEnable"),
            proxyServer = regQuery("ProxyServer"),
            proxyOverride = regQuery("ProxyOverride"),
        )

        private fun saveSnapshot(snapshot: ProxySnapshot) {
            // An absent registry value is stored as the NULL_VALUE marker; any I/O error is
            // swallowed, and enable goes on without a file.
            runCatching {
                Files.createDirectories(SNAPSHOT_PATH.parent)
                val props = Properties().apply {
                    setProperty("proxyEnable", snapshot.proxyEnable ?: NULL_VALUE)
                    setProperty("proxyServer", snapshot.proxyServer ?: NULL_VALUE)
                    setProperty("proxyOverride", snapshot.proxyOverride ?: NULL_VALUE)
                }
                Files.newOutputStream(SNAPSHOT_PATH).use { output ->
                    props.store(output, "Dracon VPN proxy snapshot")
                }
            }
        }

        // Yields null when the file is missing or unreadable; the marker maps back to null, so
        // restoreSnapshot deletes that value.
        private fun loadSnapshot(): ProxySnapshot? = runCatching {
            if (!Files.exists(SNAPSHOT_PATH)) return@runCatching null
            val props = Properties()
            Files.newInputStream(SNAPSHOT_PATH).use(props::load)
            ProxySnapshot(
                proxyEnable = props.getProperty("proxyEnable").takeIf { it != NULL_VALUE },
                proxyServer = props.getProperty("proxyServer").takeIf { it != NULL_VALUE },
                proxyOverride = props.getProperty("proxyOverride").takeIf { it != NULL_VALUE },
            )
        }.getOrNull()

        private fun restoreSnapshot(saved: ProxySnapshot) {
            // Values that were absent before enable are deleted, not written empty.
            if (saved.proxyEnable == null) regDelete("ProxyEnable") else regAdd("ProxyEnable", "REG_DWORD", saved.proxyEnable)
            if (saved.proxyServer == null) regDelete("ProxyServer") else regAdd("ProxyServer", "REG_SZ", saved.proxyServer)
            if (saved.proxyOverride == null) regDelete("ProxyOverride") else regAdd("ProxyOverride", "REG_SZ", saved.proxyOverride)
            refreshWindowsProxySettings()
        }

        private fun refreshWindowsProxySettings() {
            val os = System.getProperty("os.name").lowercase(Locale.ROOT)
            // Runs only on Windows; the process gets five seconds before it is killed, and any
            // failure is ignored.
            if (!os.contains("win")) return
            runCatching {
                ProcessBuilder(winInetRefreshCommand())
                    .redirectErrorStream(true)
                    .start()
                    .let { process ->
                        if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly()
                    }
            }
        }

        // Asks WinInet to reload its proxy settings so running applications pick up the registry change.
        internal fun winInetRefreshCommand(): List<String> = listOf(
            "powershell.exe",
            "-NoProfile",
            "-ExecutionPolicy",
            "Bypass",
            "-Command",
            """
            Add-Type -Namespace Native -Name WinInet -MemberDefinition '[DllImport("wininet.dll", SetLastError=true)] public static extern bool InternetSetOption(IntPtr hInternet, int dwOption, IntPtr lpBuffer, int dwBufferLength);';
            [Native.WinInet]::InternetSetOption([IntPtr]::Zero, 39, [IntPtr]::Zero, 0) | Out-Null;
            [Native.WinInet]::InternetSetOption([IntPtr]::Zero, 37, [IntPtr]::Zero, 0) | Out-Null;
            """.trimIndent(),
        )

        private fun isPortOpen(port: Int): Boolean =
            runCatching {
                // Any connection error, including a refusal, counts as closed.
                Socket("127.0.0.1", port).use { true }
            }.getOrDefault(false)

        private fun regQuery(name: String): String? {
            val result = runReg("query", INTERNET_SETTINGS, "/v", name)
            // A nonzero exit, as when the value does not exist, reads as null.
            if (result.exitCode != 0) return null
            // Takes the first output line that mentions the name; "    ProxyEnable    REG_DWORD
            // 0x1" splits into three parts and yields "0x1".
            val line = result.output.lines().firstOrNull { name in it } ?: return null
            // Line format: <name> <type> <data>; the data may itself contain spaces.
            return line.trim().split(Regex("\\s+"), limit = 3).getOrNull(2)
        }

        private fun regAdd(name: String, type: String, value: String) {
            val result = runReg("add", INTERNET_SETTINGS, "/v", name, "/t", type, "/d", value, "/f")
            if (result.exitCode != 0) error("Windows proxy registry update failed: $name")
        }

        private fun regDelete(name: String) {
            // The exit code is not checked, so deleting a value that is already missing does not
            // throw.
            runReg("delete", INTERNET_SETTINGS, "/v", name, "/f")
        }

        private fun runReg(vararg args: String): CommandResult {
            val process = ProcessBuilder("reg.exe", *args)
                .redirectErrorStream(true)
                .start()
            val output = process.inputStream.bufferedReader().readText()
            // A process still running after five seconds reports exit code -1, which regQuery and
            // regAdd treat as failure.
            val finished = process.waitFor(5, TimeUnit.SECONDS)
            return CommandResult(if (finished) process.exitValue() else -1, output)
        }
    }

    /**
     * Exit status and merged stdout/stderr text of one reg.exe run.
     */
    private data class CommandResult(
        val exitCode: Int,
        val output: String,
    )
}
