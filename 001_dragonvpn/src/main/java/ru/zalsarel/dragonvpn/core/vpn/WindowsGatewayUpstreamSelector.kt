/*
 * Finds Windows adapters that carry an IPv4 default route by running a PowerShell script. It turns
 * each "index|name|kind" output line into a candidate, then picks one by the requested upstream
 * kind. The script sorts routes by route metric and then by interface index, so candidate order
 * (and what Automatic picks) follows that ranking. select runs the script up to three times. It
 * returns the first adapter chosen, or fails with the error from the last attempt.
 */
package ru.zalsarel.dragonvpn.core.vpn

import java.nio.file.Paths
import java.util.concurrent.TimeUnit

import ru.zalsarel.dragonvpn.core.logging.SafeLogger

object WindowsGatewayUpstreamSelector {
    /**
     * Exposes the PowerShell text so tests can check it without starting a process.
     */
    internal fun scriptForTests(): String = script

    /**
     * Malformed lines are dropped. When one adapter has several default routes, only its first
     * line is kept, which is its lowest-metric one.
     */
    fun parseCandidates(raw: String): List<GatewayUpstreamCandidate> =
        raw.lineSequence()
            .map(String::trim)
            .mapNotNull(::parseLine)
            .distinctBy(GatewayUpstreamCandidate::interfaceIndex)
            .toList()

    /**
     * Returns null when nothing matches; the caller decides whether to fall back.
     */
    fun choose(
        candidates: List<GatewayUpstreamCandidate>,
        preference: GatewayUpstreamKind,
    ): GatewayUpstreamCandidate? = when (preference) {
        // Takes the top-ranked adapter whatever its kind.
        GatewayUpstreamKind.Automatic -> candidates.firstOrNull()
        GatewayUpstreamKind.Ethernet,
        GatewayUpstreamKind.Wifi,
        -> candidates.firstOrNull { it.kind == preference }
    }

    // A specific preference falls back to the only available adapter, if there is exactly one.
    fun chooseWithFallback(
        candidates: List<GatewayUpstreamCandidate>,
        preference: GatewayUpstreamKind,
    ): GatewayUpstreamCandidate? = choose(candidates, preference)
        ?: candidates.singleOrNull().takeIf { preference != GatewayUpstreamKind.Automatic }

    /**
     * Every attempt starts a fresh process; the working directory is the JVM's user.dir.
     */
    fun select(
        preference: GatewayUpstreamKind,
        processStarter: ProcessStarter = DefaultProcessStarter,
    ): Result<GatewayUpstreamCandidate> = runCatching {
        var lastError: Throwable? = null
        // Attempts are numbered 0 to 2 and logged as 1 to 3; the 100 ms pause comes only between
        // attempts, never after the last.
        repeat(3) { attempt ->
            val startedAt = System.nanoTime()
            val process = processStarter.start(
                listOf(
                "powershell.exe",
                "-NoProfile",
                "-NonInteractive",
                "-ExecutionPolicy",
                "Bypass",
                "-Command",
                script,
                ),
                Paths.get(System.getProperty("user.dir")),
            )
            // A hung script is killed so the next attempt can start a new one.
            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                lastError = IllegalStateException("upstream_detection_timeout")
                SafeLogger.warn(
                    "HomeGateway",
                    "upstream_select stage=discover attempt=${attempt + 1} result=timeout",
                )
            } else {
                // stdout is read only after the process has exited.
                val output = process.inputStream.bufferedReader().use { it.readText() }
                val candidates = parseCandidates(output)
                val selected = chooseWithFallback(candidates, preference)
                SafeLogger.info(
                    "HomeGateway",
                    "upstream_select stage=discover attempt=${attempt + 1}" +
                        " exit=${process.exitValue()}" +
                        " elapsedMs=${(System.nanoTime() - startedAt) / 1_000_000}" +
                        " candidates=${candidates.size}" +
                        " selected=${selected?.interfaceIndex ?: "none"}" +
                        " preference=${preference.name}",
                )
                // Returns from runCatching, so the first successful attempt ends the loop with
                // success.
                if (selected != null) return@runCatching selected
                // Example: preference Ethernet with one Wi-Fi candidate succeeds through the
                // fallback. With two Wi-Fi candidates the attempt fails as
                // preferred_upstream_unavailable.
                lastError = IllegalStateException(
                    when {
                        candidates.isNotEmpty() -> "preferred_upstream_unavailable"
                        process.exitValue() != 0 -> "upstream_detection_failed"
                        else -> "no_upstream"
                    },
                )
            }
            if (attempt < 2) Thread.sleep(100)
        }
        // Only a failed final attempt gets here, so the latest error is reported.
        throw lastError ?: IllegalStateException("upstream_detection_failed")
    }

    /**
     * Example: "12|Ethernet 2|ethernet" gives index 12, name "Ethernet 2", kind Ethernet. Because
     * of limit = 3, a name containing '|' pushes extra text into the kind field, and that line is
     * rejected.
     */
    private fun parseLine(line: String): GatewayUpstreamCandidate? {
        val parts = line.split('|', limit = 3)
        if (parts.size != 3) return null
        val index = parts[0].toIntOrNull()?.takeIf { it in 1..65_535 } ?: return null
        val name = parts[1].trim()
        if (name.isBlank()) return null
        val kind = when (parts[2].trim().lowercase()) {
            "wifi" -> GatewayUpstreamKind.Wifi
            "ethernet" -> GatewayUpstreamKind.Ethernet
            else -> return null
        }
        return GatewayUpstreamCandidate(index, name, kind)
    }

    /**
     * The script keeps only adapters that are up and are hardware interfaces. It skips names that
     * match tunnel, loopback or virtual patterns. It labels an adapter wifi if its name matches a
     * wireless pattern, and ethernet otherwise.
     */
    private val script = """
        ${'$'}ErrorActionPreference = 'Stop'
        ${'$'}routes = Get-NetRoute -AddressFamily IPv4 -DestinationPrefix '0.0.0.0/0' | Sort-Object RouteMetric, ifIndex
        foreach (${'$'}route in ${'$'}routes) {
          ${'$'}adapter = Get-NetAdapter -InterfaceIndex ${'$'}route.ifIndex -ErrorAction SilentlyContinue
          if (${'$'}null -eq ${'$'}adapter -or ${'$'}adapter.Status -ne 'Up' -or -not ${'$'}adapter.HardwareInterface) { continue }
          if (${'$'}adapter.Name -match 'DraconVPN|Loopback|Virtual|WAN Miniport|TAP|TUN') { continue }
          ${'$'}kind = if (${'$'}adapter.Name -match 'Wi-?Fi|Wireless|Беспровод') { 'wifi' } else { 'ethernet' }
          Write-Output ('{0}|{1}|{2}' -f ${'$'}adapter.ifIndex, ${'$'}adapter.Name, ${'$'}kind)
        }
    """.trimIndent()
}
