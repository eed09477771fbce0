/*
 * Builds two PowerShell scripts that start the helper's packaged app in the caller's Windows
 * session. The plain script exits 0 if a helper already runs in that session. The restart script
 * first kills those helpers and waits 500 ms. Both exit 2 if no Start app has that name.
 */
package ru.zalsarel.dragonvpn.core.vpn

internal object WindowsGatewayHelperLaunchScript {
    val command = buildCommand(forceRestart = false)
    val restartCommand = buildCommand(forceRestart = true)

    /**
     * ${'$'} writes a literal dollar sign, so PowerShell variables are not read as Kotlin
     * templates; forceRestart becomes $true or $false.
     */
    private fun buildCommand(forceRestart: Boolean) = """
        ${'$'}ErrorActionPreference = 'Stop'
        ${'$'}forceRestart = ${'$'}${if (forceRestart) "true" else "false"}
        ${'$'}sessionId = (Get-Process -Id ${'$'}PID).SessionId
        ${'$'}helpers = @(Get-Process -Name 'DraconHomeGatewayHelper' -ErrorAction SilentlyContinue |
            Where-Object { ${'$'}_.SessionId -eq ${'$'}sessionId })
        if (${'$'}forceRestart) {
            ${'$'}helpers | ForEach-Object { Stop-Process -Id ${'$'}_.Id -Force -ErrorAction SilentlyContinue }
            Start-Sleep -Milliseconds 500
        } elseif (${'$'}helpers.Count -gt 0) {
            exit 0
        }
        ${'$'}app = (Get-StartApps -Name 'Dracon Home Gateway' | Select-Object -First 1 -ExpandProperty AppID)
        if ([string]::IsNullOrWhiteSpace(${'$'}app)) { exit 2 }
        Start-Process explorer.exe ('shell:AppsFolder\' + ${'$'}app)
        exit 0
    """.trimIndent()
}
