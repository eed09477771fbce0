/*
 * Reports whether the current process has the Administrator role. It runs a PowerShell check that
 * exits with 0 only when that role is present.
 */
package ru.zalsarel.dragonvpn.core.vpn

/**
 * Проверка прав администратора Windows через PowerShell.
 */
object WindowsPrivilegeChecker : PrivilegeChecker {
    override fun isElevated(): Boolean {
        val command = """
            ${'$'}principal = New-Object Security.Principal.WindowsPrincipal([Security.Principal.WindowsIdentity]::GetCurrent())
            if (${'$'}principal.IsInRole([Security.Principal.WindowsBuiltInRole]::Administrator)) { exit 0 } else { exit 1 }
        """.trimIndent()
        // Any other exit code counts as not elevated.
        return DefaultPowerShellRunner.run(command).exitCode == 0
    }
}
