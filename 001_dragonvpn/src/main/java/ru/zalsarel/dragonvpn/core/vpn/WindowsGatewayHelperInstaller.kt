/*
 * Installs the gateway helper by running a bundled PowerShell script, under a shared lock so only
 * one install runs at a time. It first finds the bundle directory and checks that the script,
 * package and certificate files are all present. It then drains the script's output on background
 * threads and waits up to 120 seconds. The exit code becomes a Result whose failure message is one
 * of four codes, and any other error is reported as install_failed.
 */
package ru.zalsarel.dragonvpn.core.vpn

import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

internal class WindowsGatewayHelperInstaller(
    private val processStarter: ProcessStarter = DefaultProcessStarter,
    private val resourcesDirectory: () -> Path? = ::gatewayResourcesDirectory,
) : GatewayHelperInstaller {
    /**
     * Every failure carries one of four message codes: installer_missing, install_timeout,
     * install_cancelled or install_failed.
     */
    override fun install(): Result<Unit> = synchronized(GatewayHelperInstallationLock) {
        runCatching {
            // A null resources directory fails here as installer_missing, so no process is
            // started.
            val helperDirectory = resourcesDirectory()
                ?.toAbsolutePath()
                ?.normalize()
                ?.resolve("home-gateway")
                ?: throw IllegalStateException("gateway_helper_installer_missing")
            val script = helperDirectory.resolve("Install-DraconHomeGatewayHelper.ps1")
            val required = listOf(
                script,
                helperDirectory.resolve("DraconHomeGatewayHelper_1.0.6.1_x64.msix"),
                helperDirectory.resolve("DraconHomeGatewayHelper-ZalsaRel.cer"),
            )
            // All three files must exist as regular files; if even one is missing, the install
            // fails before PowerShell is launched.
            if (required.any { !Files.isRegularFile(it) }) throw IllegalStateException("gateway_helper_installer_missing")
            // The helper directory is the working directory, so the script runs next to the files
            // it installs.
            val process = processStarter.start(
                listOf(
                    "powershell.exe",
                    "-NoProfile",
                    "-NonInteractive",
                    "-WindowStyle",
                    "Hidden",
                    "-ExecutionPolicy",
                    "Bypass",
                    "-File",
                    script.toString(),
                ),
                helperDirectory,
            )
            // Drain the installer's output so it cannot block on full pipes.
            thread(isDaemon = true, name = "DraconHomeInstallerOutput") {
                runCatching { process.inputStream.copyTo(OutputStream.nullOutputStream()) }
            }
            thread(isDaemon = true, name = "DraconHomeInstallerErrors") {
                runCatching { process.errorStream.copyTo(OutputStream.nullOutputStream()) }
            }
            try {
                // On timeout the process is killed before the timeout error is thrown, so it does
                // not outlive the call.
                if (!process.waitFor(120, TimeUnit.SECONDS)) {
                    process.destroyForcibly()
                    throw IllegalStateException("gateway_helper_install_timeout")
                }
                when (process.exitValue()) {
                    0 -> Unit
                    // Windows ERROR_CANCELLED
                    1223 -> throw IllegalStateException("gateway_helper_install_cancelled")
                    else -> throw IllegalStateException("gateway_helper_install_failed")
                }
            } finally {
                // These run on success and on every failure; each close has its own runCatching,
                // so one failing close does not skip the others.
                runCatching { process.inputStream.close() }
                runCatching { process.errorStream.close() }
                runCatching { process.outputStream.close() }
            }
        }.recoverCatching { cause ->
            // Known failure codes pass through; anything else becomes a generic failure.
            if (
                cause.message in setOf(
                    "gateway_helper_installer_missing",
                    "gateway_helper_install_timeout",
                    "gateway_helper_install_cancelled",
                    "gateway_helper_install_failed",
                )
            ) {
                // Rethrowing inside recoverCatching keeps the original exception, with its message
                // code, in the failed Result.
                throw cause
            }
            // Errors without a known code, such as a failure to start the process, lose their
            // cause here and become install_failed.
            throw IllegalStateException("gateway_helper_install_failed")
        }
    }
}

/**
 * Uses the non-blank resources property if set; otherwise it derives the path from the running
 * executable, so dir\App.exe gives dir\app\resources. It returns null when the executable path is
 * unknown.
 */
private fun gatewayResourcesDirectory(): Path? =
    System.getProperty("compose.application.resources.dir")
        ?.takeIf { it.isNotBlank() }
        ?.let { Paths.get(it) }
        ?: ProcessHandle.current().info().command().orElse(null)?.let { executable ->
            Paths.get(executable).parent?.resolve("app")?.resolve("resources")
        }
