package ru.zalsarel.dragonvpn.core.vpn

import java.util.concurrent.TimeUnit

object DefaultPowerShellRunner : PowerShellRunner {
    override fun run(script: String): CommandResult {
        val process = ProcessBuilder(
            listOf(
            "powershell.exe",
            "-NoProfile",
            "-ExecutionPolicy",
            "Bypass",
            "-Command",
            script,
            ),
        ).redirectErrorStream(true).start()
        // Output is read before waiting so the child cannot stall on a full pipe; readText returns
        // only when the stream closes.
        val output = process.inputStream.bufferedReader().readText()
        val finished = process.waitFor(20, TimeUnit.SECONDS)
        if (!finished) {
            // Exit code -1 marks a timeout; output keeps everything already read.
            process.destroyForcibly()
            return CommandResult(
                exitCode = -1,
                output = output,
            )
        }
        return CommandResult(
            exitCode = process.exitValue(),
            output = output,
        )
    }
}
