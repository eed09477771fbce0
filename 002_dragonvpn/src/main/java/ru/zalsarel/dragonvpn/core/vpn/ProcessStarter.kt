/*
 * Launches an external command in the given working directory and returns its Process.
 */
package ru.zalsarel.dragonvpn.core.vpn

import java.nio.file.Path

interface ProcessStarter {
    fun start(command: List<String>, workingDirectory: Path): Process
}
