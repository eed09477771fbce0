package ru.zalsarel.dragonvpn

import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlinx.coroutines.runBlocking
import ru.zalsarel.dragonvpn.core.storage.TokenStorage
import ru.zalsarel.dragonvpn.desktop.createDragonApi

/** Starts the stand-ins of stubs/ once per test run and stops them when the JVM exits. */
object StandIns {
    val root: File = File(System.getProperty("user.dir"))

    val backendUrl: String by lazy {
        val process = ProcessBuilder(
            "python3", File(root, "stubs/backend/server.py").path, "--port", "0", "--quiet",
            "--mixed-port", java.net.ServerSocket(0).use { it.localPort }.toString(),
        )
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val port = process.inputStream.bufferedReader().readLine().removePrefix("PORT ").trim()
        "http://127.0.0.1:$port".also { System.setProperty("dragonvpn.backend.url", it) }
    }

    /** The agent stand-in behind a pseudo-terminal; the agent pipe setting names it. */
    val agentPipe: String by lazy {
        val pipe = File(root, "target/test-home/pipes/DraconVpn.Agent.v1").apply { delete() }.path
        val process = ProcessBuilder("python3", File(root, "stubs/agent/agent.py").path, "--agent-pipe", pipe)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        check(process.inputStream.bufferedReader().readLine() == "READY") { "agent stand-in did not start" }
        pipe.also { System.setProperty("dragonvpn.agent.pipe", it) }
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

    /** Registers a new account and keeps its token as the program does; [paid] has its first payment marked paid. */
    fun signUp(paid: Boolean = false): String = runBlocking {
        val api = backendUrl.let { createDragonApi(TokenStorage()) }
        val token = checkNotNull(api.register(null, "user-${System.nanoTime()}", "stand-in-password").token)
        TokenStorage().saveTokens(token)
        if (paid) control("payments/${api.createPayment(api.plans().plans.first().code).paymentId}/succeed")
        token
    }
}
