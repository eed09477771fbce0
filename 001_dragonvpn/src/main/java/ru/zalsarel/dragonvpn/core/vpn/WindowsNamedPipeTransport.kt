/*
 * Sends one JSON request line over a Windows named pipe and returns the first reply line. While an
 * exchange runs, its pipe is registered under the request's request_id, so cancelExchange can
 * close it from another thread. The pipe path comes from the dragonvpn.agent.pipe system property,
 * with a fixed default.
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
import java.util.concurrent.ConcurrentHashMap

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class WindowsNamedPipeTransport : AgentPipeTransport {
    private val activePipes = ConcurrentHashMap<String, RandomAccessFile>()

    override fun exchange(request: String): String {
        val requestId = requestId(request)
        RandomAccessFile(System.getProperty("dragonvpn.agent.pipe", "\\\\.\\pipe\\DraconVpn.Agent.v1"), "rw").use { pipe ->
            activePipes[requestId] = pipe
            try {
                val writer = BufferedWriter(OutputStreamWriter(FileOutputStream(pipe.fd), StandardCharsets.UTF_8))
                val reader = BufferedReader(InputStreamReader(FileInputStream(pipe.fd), StandardCharsets.UTF_8))
                writer.write(request)
                writer.newLine()
                writer.flush()
                // A stream that ends before a full line arrives fails with agent_empty_response.
                return reader.readLine() ?: error("agent_empty_response")
            } finally {
                // The two-argument remove leaves alone any newer pipe that was registered under
                // the same id.
                activePipes.remove(requestId, pipe)
            }
        }
    }

    override fun cancelExchange(request: String) {
        // If the request has no readable id, there is nothing to cancel, so parse errors are
        // ignored here.
        val requestId = runCatching { requestId(request) }.getOrNull() ?: return
        activePipes.remove(requestId)?.let { runCatching { it.close() } }
    }

    /**
     * The request must be a JSON object with a request_id field; otherwise this throws, and
     * exchange fails before opening the pipe.
     */
    private fun requestId(request: String): String = Json.parseToJsonElement(request)
        .jsonObject.getValue("request_id").jsonPrimitive.content
}
