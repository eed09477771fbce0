/*
 * Sends one request line to a local agent over a Windows named pipe and returns one reply line.
 * The pipe is opened read-write as a file, and a UTF-8 writer and reader share its descriptor.
 */
package ru.zalsarel.dragonvpn.core.vpn

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.RandomAccessFile
import java.nio.charset.StandardCharsets

class WindowsNamedPipeTransport : AgentPipeTransport {
    override fun exchange(request: String): String {
        val pipePath = """\\.\pipe\DraconVpn.Agent.v1"""
        RandomAccessFile(pipePath, "rw").use { pipe ->
            val writer = BufferedWriter(OutputStreamWriter(FileOutputStream(pipe.fd), StandardCharsets.UTF_8))
            val reader = BufferedReader(InputStreamReader(FileInputStream(pipe.fd), StandardCharsets.UTF_8))
            writer.write(request)
            // The line break ends the request, and flush sends it before the call blocks in
            // readLine.
            writer.newLine()
            writer.flush()
            // A null from readLine means the pipe closed without a reply. use closes the pipe on
            // every exit path.
            return reader.readLine() ?: error("agent_empty_response")
        }
    }
}
