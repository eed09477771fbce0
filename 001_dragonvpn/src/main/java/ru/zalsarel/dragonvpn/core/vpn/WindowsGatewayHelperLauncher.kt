/*
 * Starts or restarts the gateway helper by passing the launch script text to PowerShell with
 * -Command. Both entry points share one lock and a 15-second limit. Any non-zero exit code becomes
 * a failed Result.
 */
package ru.zalsarel.dragonvpn.core.vpn

import java.nio.file.Paths
import java.util.concurrent.TimeUnit

internal class WindowsGatewayHelperLauncher(
    private val processStarter: ProcessStarter = DefaultProcessStarter,
) : GatewayHelperLauncher {
    override fun ensureRunning(): Result<Unit> = runScript(WindowsGatewayHelperLaunchScript.command)

    override fun restart(): Result<Unit> = runScript(WindowsGatewayHelperLaunchScript.restartCommand)

    private fun runScript(script: String): Result<Unit> =
        synchronized(GatewayHelperLaunchLock.monitor) {
            runCatching {
                val process = processStarter.start(
                    listOf(
                        "powershell.exe",
                        "-NoProfile",
                        "-NonInteractive",
                        "-WindowStyle",
                        "Hidden",
                        "-ExecutionPolicy",
                        "Bypass",
                        "-Command",
                        script,
                    ),
                    Paths.get(System.getProperty("user.dir")),
                )
                // On timeout the process is killed and the failure is launch_timeout, not an
                // exit-code reason.
                if (!process.waitFor(15, TimeUnit.SECONDS)) {
                    process.destroyForcibly()
                    throw IllegalStateException("gateway_helper_launch_timeout")
                }
                // A non-zero code, such as 2 when the app is not found, is turned into the failure
                // message by GatewayHelperLaunchFailure.reason.
                process.exitValue().let { code ->
                    if (code != 0) throw IllegalStateException(GatewayHelperLaunchFailure.reason(code))
                }
            }
        }
}
