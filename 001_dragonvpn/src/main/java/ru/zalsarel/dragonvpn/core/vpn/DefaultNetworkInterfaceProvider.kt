package ru.zalsarel.dragonvpn.core.vpn

/**
 * Names of the physical Windows adapters that are up, read through PowerShell.
 */
object DefaultNetworkInterfaceProvider : NetworkInterfaceProvider {
    override fun physicalUpInterfaces(): List<String> {
        val result = DefaultPowerShellRunner.run(
            "Get-NetAdapter -Physical -ErrorAction SilentlyContinue | Where-Object { \$_.Status -eq 'Up' } | Select-Object -ExpandProperty Name"
        )
        // A failed run yields no names, so enable stops with its missing-adapter error.
        if (result.exitCode != 0) return emptyList()
        return result.output.lines().map { it.trim() }.filter { it.isNotBlank() }
    }
}
