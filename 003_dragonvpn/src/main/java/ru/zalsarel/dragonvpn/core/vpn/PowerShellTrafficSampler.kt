/*
 * Samples byte counters by running a PowerShell script that sums received and sent bytes for three
 * adapter groups: up adapters matching a VPN-style pattern, the adapter of the lowest-metric live
 * IPv4 default route, and up physical adapters. The script prints these as one compact JSON line.
 * parsePayload finds that line, and selectCounters picks which group's totals become the sample. A
 * nonzero exit code or unparseable output yields null.
 */
package ru.zalsarel.dragonvpn.core.vpn

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class PowerShellTrafficSampler(
    private val powerShellRunner: PowerShellRunner = DefaultPowerShellRunner
) : TrafficSampler {
    /**
     * Nothing is kept between calls, so each sample holds the totals reported at that moment, not
     * differences from an earlier call.
     */
    override fun sample(): TrafficSample? {
        val result = powerShellRunner.run(buildScript())
        if (result.exitCode != 0) return null

        val payload = parsePayload(result.output) ?: return null
        val selected = selectCounters(payload)
        return TrafficSample(selected.rx, selected.tx)
    }

    internal companion object {
        /**
         * With ignoreUnknownKeys, extra fields in the script's JSON do not make decoding fail.
         */
        private val json = Json { ignoreUnknownKeys = true }

        /**
         * Get-StatsSum skips blank names and adapters whose statistics cannot be read, so such a
         * group sums to zero. With no live default route the default group is an empty list and
         * reports zero. -Compress keeps the JSON on one line, which parsePayload relies on.
         */
        fun buildScript(): String {
            return """
                function Get-StatsSum([string[]]${'$'}aliases) {
                  ${'$'}rx = 0L
                  ${'$'}tx = 0L
                  foreach (${'$'}alias in ${'$'}aliases) {
                    if ([string]::IsNullOrWhiteSpace(${'$'}alias)) { continue }
                    ${'$'}stats = Get-NetAdapterStatistics -Name ${'$'}alias -ErrorAction SilentlyContinue
                    if (${'$'}stats) {
                      ${'$'}rx += [int64]${'$'}stats.ReceivedBytes
                      ${'$'}tx += [int64]${'$'}stats.SentBytes
                    }
                  }
                  return @{ rx = ${'$'}rx; tx = ${'$'}tx }
                }

                ${'$'}vpnPattern = '(^tun\d*${'$'}|wintun|wireguard|sing[- ]?tun|sing-box|dracon|vpn|tap)'
                ${'$'}vpnAdapters = Get-NetAdapter | Where-Object {
                  ${'$'}_.Status -eq 'Up' -and (
                    ${'$'}_.Name -imatch ${'$'}vpnPattern -or
                    ${'$'}_.InterfaceDescription -imatch ${'$'}vpnPattern
                  )
                } | Select-Object -ExpandProperty Name

                ${'$'}vpnStats = Get-StatsSum ${'$'}vpnAdapters

                ${'$'}defaultRoute = Get-NetRoute -AddressFamily IPv4 -DestinationPrefix '0.0.0.0/0' -ErrorAction SilentlyContinue |
                  Where-Object { ${'$'}_.State -eq 'Alive' } |
                  Sort-Object RouteMetric, InterfaceMetric |
                  Select-Object -First 1

                ${'$'}defaultAdapter = @()
                if (${'$'}defaultRoute) {
                  ${'$'}defaultAdapter = Get-NetAdapter -InterfaceIndex ${'$'}defaultRoute.IfIndex -ErrorAction SilentlyContinue |
                    Select-Object -ExpandProperty Name
                }
                ${'$'}defaultStats = Get-StatsSum ${'$'}defaultAdapter

                ${'$'}physicalAdapters = Get-NetAdapter -Physical -ErrorAction SilentlyContinue |
                  Where-Object { ${'$'}_.Status -eq 'Up' } |
                  Select-Object -ExpandProperty Name
                ${'$'}physicalStats = Get-StatsSum ${'$'}physicalAdapters

                [pscustomobject]@{
                  vpn = [pscustomobject]@{
                    rx = [int64]${'$'}vpnStats.rx
                    tx = [int64]${'$'}vpnStats.tx
                  }
                  default = [pscustomobject]@{
                    rx = [int64]${'$'}defaultStats.rx
                    tx = [int64]${'$'}defaultStats.tx
                  }
                  physical = [pscustomobject]@{
                    rx = [int64]${'$'}physicalStats.rx
                    tx = [int64]${'$'}physicalStats.tx
                  }
                } | ConvertTo-Json -Compress -Depth 4
            """.trimIndent()
        }

        internal fun parsePayload(output: String): TrafficPayload? {
            // The last trimmed line that starts with { and ends with } is used, which skips any
            // other text printed before it. If there is no such line, the result is null.
            val parsedJson = output.lineSequence()
                .map { it.trim() }
                .lastOrNull { line ->
                    line.startsWith("{") && line.endsWith("}")
                } ?: return null

            // Any decode failure, such as a flat object lacking tx, becomes null.
            return runCatching {
                // A flat {rx, tx} object without adapter groups is treated as VPN counters
                if (parsedJson.contains("\"rx\"") && !parsedJson.contains("\"vpn\"")) {
                    // Flat counters go into the vpn group with the other groups zeroed, so
                    // selectCounters reaches them only after physical and default show no traffic.
                    val legacy = json.decodeFromString<LegacyTrafficPayload>(parsedJson)
                    TrafficPayload(
                        vpn = AdapterTrafficPayload(rx = legacy.rx, tx = legacy.tx),
                        `default` = AdapterTrafficPayload(rx = 0L, tx = 0L),
                        physical = AdapterTrafficPayload(rx = 0L, tx = 0L)
                    )
                } else {
                    // Missing groups or fields default to zero, so {"vpn":{"rx":5}} decodes to vpn
                    // rx=5, tx=0, with the other groups all zero.
                    json.decodeFromString<TrafficPayload>(parsedJson)
                }
            }.getOrNull()
        }

        // Prefers physical adapters, then the default route adapter, then VPN adapters
        internal fun selectCounters(payload: TrafficPayload): AdapterTrafficPayload {
            // Example: physical 0/0, default 1200/300 and vpn 900/0 returns default. If every
            // group is 0/0, the zero physical group is returned.
            return when {
                payload.physical.hasTraffic -> payload.physical
                payload.default.hasTraffic -> payload.default
                payload.vpn.hasTraffic -> payload.vpn
                else -> payload.physical
            }
        }
    }

    @Serializable
    internal data class TrafficPayload(
        val vpn: AdapterTrafficPayload = AdapterTrafficPayload(),
        val `default`: AdapterTrafficPayload = AdapterTrafficPayload(),
        val physical: AdapterTrafficPayload = AdapterTrafficPayload()
    )

    @Serializable
    internal data class AdapterTrafficPayload(
        val rx: Long = 0L,
        val tx: Long = 0L
    ) {
        /**
         * Either counter being positive is enough, so rx=0 with tx=10 still counts.
         */
        val hasTraffic: Boolean
            get() = rx > 0L || tx > 0L
    }

    /**
     * Both fields are required here, so a flat object missing either fails to decode.
     */
    @Serializable
    internal data class LegacyTrafficPayload(
        val rx: Long,
        val tx: Long
    )
}
