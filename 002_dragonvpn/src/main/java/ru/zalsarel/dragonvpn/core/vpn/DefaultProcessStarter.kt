/*
 * Starts a command in the given directory with stderr merged into stdout and returns the running
 * Process without waiting.
 */
package ru.zalsarel.dragonvpn.core.vpn

import java.nio.file.Path

object DefaultProcessStarter : ProcessStarter {
    override fun start(command: List<String>, workingDirectory: Path): Process =
        ProcessBuilder(command)
            .directory(workingDirectory.toFile())
            .redirectErrorStream(true)
            .start()
}
