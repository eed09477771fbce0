/*
 * Encrypts and decrypts strings with Windows DPAPI in the current-user scope by launching one
 * PowerShell process per call. protect and unprotect each hand a script to runPowerShell, which
 * writes the payload to the process's stdin and reads the combined output back. It turns a
 * timeout, a non-zero exit or blank output into a failed Result. Ciphertext travels as Base64
 * text, so protect's output is what unprotect takes as input.
 */
package ru.zalsarel.dragonvpn.core.storage

import java.io.BufferedWriter
import java.io.OutputStreamWriter
import java.util.concurrent.TimeUnit

object WindowsDpapiSecretProtector : SecretProtector {
    override fun protect(plainText: String): Result<String> {
        // The script reads all of stdin, rejects blank input and encrypts the UTF-8 bytes with no
        // extra entropy. With CurrentUser scope, only the same Windows account can decrypt the
        // result.
        return runPowerShell(
            input = plainText,
            script = """
                try {
                  Add-Type -AssemblyName System.Security
                  ${'$'}plain = [Console]::In.ReadToEnd()
                  if ([string]::IsNullOrWhiteSpace(${'$'}plain)) { throw 'Secret payload is empty.' }
                  ${'$'}bytes = [Text.Encoding]::UTF8.GetBytes(${'$'}plain)
                  ${'$'}protected = [Security.Cryptography.ProtectedData]::Protect(
                    ${'$'}bytes,
                    ${'$'}null,
                    [Security.Cryptography.DataProtectionScope]::CurrentUser
                  )
                  [Console]::Out.Write([Convert]::ToBase64String(${'$'}protected))
                  exit 0
                } catch {
                  [Console]::Error.Write(${'$'}_.Exception.Message)
                  exit 1
                }
            """.trimIndent()
        )
    }

    override fun unprotect(protectedText: String): Result<String> {
        return runPowerShell(
            input = protectedText,
            script = """
                try {
                  Add-Type -AssemblyName System.Security
                  ${'$'}cipher = [Console]::In.ReadToEnd()
                  if ([string]::IsNullOrWhiteSpace(${'$'}cipher)) { throw 'Protected secret payload is empty.' }
                  ${'$'}bytes = [Convert]::FromBase64String(${'$'}cipher.Trim())
                  ${'$'}plain = [Security.Cryptography.ProtectedData]::Unprotect(
                    ${'$'}bytes,
                    ${'$'}null,
                    [Security.Cryptography.DataProtectionScope]::CurrentUser
                  )
                  [Console]::Out.Write([Text.Encoding]::UTF8.GetString(${'$'}plain))
                  exit 0
                } catch {
                  [Console]::Error.Write(${'$'}_.Exception.Message)
                  exit 1
                }
            """.trimIndent()
        )
    }

    private fun runPowerShell(
        input: String,
        script: String
    ): Result<String> = runCatching {
        // The error stream is merged into stdout, so on exit 1 the script's exception message
        // becomes the output that is read.
        val process = ProcessBuilder(
            "powershell.exe",
            "-NoProfile",
            "-NonInteractive",
            "-ExecutionPolicy",
            "Bypass",
            "-Command",
            script
        ).redirectErrorStream(true).start()

        // Closing stdin after writing is needed because the script's ReadToEnd only returns once
        // the stream ends.
        BufferedWriter(OutputStreamWriter(process.outputStream, Charsets.UTF_8)).use { writer ->
            writer.write(input)
        }

        // The output is read in full before waiting, so the pipe cannot fill up and stall the
        // child process.
        val output = process.inputStream.bufferedReader(Charsets.UTF_8).readText().trim()
        val completed = process.waitFor(15, TimeUnit.SECONDS)
        if (!completed) {
            process.destroyForcibly()
            error("Windows DPAPI timed out.")
        }

        // On a non-zero exit, the captured script message becomes the failure text, with a generic
        // message when it is blank.
        if (process.exitValue() != 0) {
            error(output.ifBlank { "Windows DPAPI command failed." })
        }

        check(output.isNotBlank()) { "Windows DPAPI returned an empty result." }
        output
    }
}
