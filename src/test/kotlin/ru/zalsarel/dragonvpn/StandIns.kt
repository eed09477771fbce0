package ru.zalsarel.dragonvpn

import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/** Starts the stand-ins of stubs/ once per test run and stops them when the JVM exits. */
object StandIns {
    val root: File = File(System.getProperty("user.dir"))

    val backendUrl: String by lazy {
        val process = ProcessBuilder("python3", File(root, "stubs/backend/server.py").path, "--port", "0", "--quiet")
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val port = process.inputStream.bufferedReader().readLine().removePrefix("PORT ").trim()
        "http://127.0.0.1:$port".also { System.setProperty("dragonvpn.backend.url", it) }
    }

    private val http = HttpClient.newHttpClient()

    /** A control route of the backend stand-in, playing the other people of a job. */
    fun control(path: String, json: String = "{}"): String {
        val request = HttpRequest.newBuilder(URI.create("$backendUrl/__stub/$path"))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(json))
            .build()
        val response = http.send(request, HttpResponse.BodyHandlers.ofString())
        check(response.statusCode() in 200..299) { "control $path: ${response.statusCode()} ${response.body()}" }
        return response.body()
    }
}
