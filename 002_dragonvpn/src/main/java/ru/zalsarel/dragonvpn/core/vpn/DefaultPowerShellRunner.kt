/*
 * Runs a script through powershell.exe with no profile and the execution policy bypassed, with
 * stderr merged into stdout. A reader thread drains the output into a thread-safe StringBuffer
 * while the caller waits up to 20 seconds. On timeout the process is killed and -1 is returned
 * with whatever text had arrived.
 */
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
        // Output is read on a separate thread while waiting so the child cannot stall on a full pipe
        // and the timeout still applies.
        val buffer = StringBuffer()
        val reader = Thread {
            try {
                process.inputStream.bufferedReader().use { input ->
                    val chunk = CharArray(4096)
                    while (true) {
                        val count = input.read(chunk)
                        if (count < 0) break
                        buffer.append(chunk, 0, count)
                    }
                }
            } catch (e: java.io.IOException) {
            }
        }
        // As a daemon, a reader still blocked after a timeout cannot keep the JVM alive.
        reader.isDaemon = true
        reader.start()
        val finished = process.waitFor(20, TimeUnit.SECONDS)
        if (!finished) {
            process.destroyForcibly()
            // The reader is not joined here, so this output may be cut short.
            return CommandResult(
                exitCode = -1,
                output = buffer.toString(),
            )
        }
        // Waits until the reader reaches end of stream, so the returned output is complete.
        reader.join()
        return CommandResult(
            exitCode = process.exitValue(),
            output = buffer.toString(),
        )
    }
}
