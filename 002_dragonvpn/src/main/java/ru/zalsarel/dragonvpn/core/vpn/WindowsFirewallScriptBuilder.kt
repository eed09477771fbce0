/*
 * Builds PowerShell script text for the firewall kill switch. The enable script stops on errors
 * and removes the group's existing rules. It then adds one outbound block rule on the given
 * interfaces and one outbound TCP allow rule per target, limited to the program path, address and
 * port. Every interpolated string is single-quoted with its quotes doubled, so values stay literal
 * in PowerShell.
 */
package ru.zalsarel.dragonvpn.core.vpn

internal object WindowsFirewallScriptBuilder {
    fun buildEnableScript(
        groupName: String,
        interfaceAliases: List<String>,
        programPath: String,
        targets: List<FirewallTarget>
    ): String {
        val interfaceLiteral = powerShellArrayLiteral(interfaceAliases)
        // Rules are numbered from 1, e.g. two targets give 'DraconVPN Allow Tunnel 1' and
        // 'DraconVPN Allow Tunnel 2'. The port is inserted unquoted.
        val allowRules = targets.mapIndexed { index, target ->
            """
            New-NetFirewallRule `
              -DisplayName 'DraconVPN Allow Tunnel ${index + 1}' `
              -Group '${escapeSingleQuotes(groupName)}' `
              -Direction Outbound `
              -Action Allow `
              -Enabled True `
              -Profile Any `
              -InterfaceAlias $interfaceLiteral `
              -Program '${escapeSingleQuotes(programPath)}' `
              -Protocol TCP `
              -RemoteAddress '${escapeSingleQuotes(target.address)}' `
              -RemotePort ${target.port} | Out-Null
            """.trimIndent()
        }.joinToString(separator = "\n")

        // With ErrorActionPreference set to Stop, a failing New-NetFirewallRule ends the script
        // instead of letting it continue with the remaining rules.
        return """
            ${'$'}ErrorActionPreference = 'Stop'
            ${buildDisableScript(groupName)}
            ${'$'}ifaces = $interfaceLiteral
            New-NetFirewallRule `
              -DisplayName 'DraconVPN Block All Outbound' `
              -Group '${escapeSingleQuotes(groupName)}' `
              -Direction Outbound `
              -Action Block `
              -Enabled True `
              -Profile Any `
              -InterfaceAlias ${'$'}ifaces | Out-Null
            $allowRules
        """.trimIndent()
    }

    /**
     * Errors are suppressed for both lookup and removal, so running this when no rules of the
     * group exist is not a failure.
     */
    fun buildDisableScript(groupName: String): String {
        return """
        Get-NetFirewallRule -Group '${escapeSingleQuotes(groupName)}' -ErrorAction SilentlyContinue | Remove-NetFirewallRule -ErrorAction SilentlyContinue | Out-Null
    """.trimIndent()
    }

    /**
     * Example: ["Ethernet", "Wi-Fi"] becomes @('Ethernet','Wi-Fi').
     */
    private fun powerShellArrayLiteral(values: List<String>): String {
        return values.joinToString(
            separator = ",",
            prefix = "@(",
            postfix = ")"
        ) { "'${escapeSingleQuotes(it)}'" }
    }

    /**
     * Inside a single-quoted PowerShell string, a doubled quote is a literal quote, e.g. a'b
     * becomes a''b.
     */
    private fun escapeSingleQuotes(value: String): String = value.replace("'", "''")
}
