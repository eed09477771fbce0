/*
 * Sends one JSON request line to a named pipe and returns the single reply line, with a deadline
 * set by the caller. exchange pulls the command and request id out of the request for logging,
 * then hands the blocking pipe I/O to a one-thread executor, so calls run one at a time in
 * submission order. The caller waits on the Future. On timeout or interrupt it sets a per-call
 * cancel flag, closes the pipe that call opened, and cancels and purges the task. activePipe and
 * ownPipe let the calling thread reach a pipe that is open on the worker thread.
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
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

import ru.zalsarel.dragonvpn.core.logging.SafeLogger

/**
 * Выполняет обмен с Windows named pipe на выделенном потоке.
 *
 * Pipe открывается как файл через `RandomAccessFile`. Таймаут обрабатывается явно: активный pipe
 * закрывается, а задача отменяется; перед записью задача проверяет cancellation-флаг.
 */
internal object GatewayHelperPipeWorker {

    /**
     * Holds the pipe that the running task has open, or null. It is set when the pipe opens and
     * cleared by compare-and-set, so a task only ever clears its own pipe.
     */
    private val activePipe = AtomicReference<RandomAccessFile?>()

    /**
     * One core and one max thread with an unbounded queue, so only one pipe exchange runs at a
     * time and later calls wait in the queue.
     */
    private val executor = ThreadPoolExecutor(
        1,
        1,
        0L,
        TimeUnit.MILLISECONDS,
        LinkedBlockingQueue(),
        ThreadFactory { runnable ->
            Thread(runnable, "dracon-home-gateway-pipe").apply {
                // Daemon, so a worker stuck on a pipe read does not keep the JVM alive.
                isDaemon = true
            }
        },
    )

    fun exchange(
        request: String,
        timeoutMs: Long,
    ): String {
        // Throws if the request is not a JSON object, before anything is queued.
        val requestObject = Json.parseToJsonElement(request).jsonObject
        // A JSON number such as "command":2 prints as 2 and parses to 2. A quoted "2" keeps its
        // quotes, fails toIntOrNull and logs as -1, as does a missing key.
        val command = requestObject["command"]?.toString()?.toIntOrNull() ?: -1
        // Only the first 12 characters go to the log. A 36-character UUID logs as its first 12.
        val requestId = requestObject["requestId"]?.toString()?.trim('"')?.take(12) ?: "unknown"
        val cancelled = AtomicBoolean(false)
        val ownPipe = AtomicReference<RandomAccessFile?>()
        val startedAt = System.nanoTime()
        SafeLogger.info(
            "HomeGateway",
            "pipe_client stage=request command=$command requestId=$requestId",
        )
        val task = executor.submit(
            Callable {
                // The raw string needs no escaping, so the default path is \\.\pipe\ followed by
                // the codec's pipe name. A system property can replace the whole path.
                val pipePath = System.getProperty("dragonvpn.gateway.helper.pipe", """\\.\pipe\${GatewayHelperProtocolCodec.pipeName}""")
                RandomAccessFile(pipePath, "rw").use { pipe ->
                    ownPipe.set(pipe)
                    activePipe.set(pipe)
                    try {
                        // Catches a timeout that hit while this task was queued or opening the
                        // pipe, so nothing is written after the caller has given up.
                        if (cancelled.get()) {
                            throw IllegalStateException("gateway_helper_request_cancelled")
                        }
                        val writer = BufferedWriter(
                            OutputStreamWriter(
                                FileOutputStream(pipe.fd),
                                StandardCharsets.UTF_8,
                            ),
                        )
                        val reader = BufferedReader(
                            InputStreamReader(
                                FileInputStream(pipe.fd),
                                StandardCharsets.UTF_8,
                            ),
                        )
                        writer.write(request)
                        writer.newLine()
                        writer.flush()
                        // The first reply line, without its terminator, becomes the task result.
                        // End of stream before any line counts as a failure.
                        reader.readLine() ?: throw IllegalStateException("gateway_helper_empty_response")
                    } finally {
                        activePipe.compareAndSet(pipe, null)
                    }
                }
            },
        )
        return try {
            // The deadline counts from this call, so time spent queued behind an earlier request
            // uses up this request's timeout.
            val response = task.get(timeoutMs, TimeUnit.MILLISECONDS)
            val elapsedMs = (System.nanoTime() - startedAt) / 1_000_000
            val bytes = response.toByteArray(StandardCharsets.UTF_8).size
            SafeLogger.info(
                "HomeGateway",
                "pipe_client stage=response command=$command requestId=$requestId " +
                    "result=received elapsedMs=$elapsedMs bytes=$bytes",
            )
            response
        } catch (timeout: TimeoutException) {
            // Set the flag first so a task that has not written yet bails out. Closing this call's
            // pipe breaks a blocked read or write, which cancel(true) alone may not.
            cancelled.set(true)
            // ownPipe is null if the task never opened the pipe. In that case only the cancel flag
            // and cancel(true) stop it.
            ownPipe.get()?.let { pipe ->
                activePipe.compareAndSet(pipe, null)
                runCatching { pipe.close() }
            }
            task.cancel(true)
            // Removes the cancelled task from the queue, so it does not sit there until the thread
            // reaches it.
            executor.purge()
            SafeLogger.warn(
                "HomeGateway",
                "pipe_client stage=response command=$command requestId=$requestId " +
                    "result=timeout timeoutMs=$timeoutMs",
            )
            throw IllegalStateException("gateway_helper_pipe_timeout", timeout)
        } catch (interrupted: InterruptedException) {
            cancelled.set(true)
            // Closes whatever pipe is active on the worker, not only this call's pipe.
            closeActivePipe()
            task.cancel(true)
            executor.purge()
            // Restores the interrupt flag that the blocking get cleared, so the caller still sees
            // the interrupt.
            Thread.currentThread().interrupt()
            throw IllegalStateException("gateway_helper_pipe_interrupted", interrupted)
        } catch (failure: ExecutionException) {
            // Rethrows the task's own exception, such as the empty-response IllegalStateException
            // or an I/O error, rather than the wrapper.
            val cause = failure.cause ?: failure
            SafeLogger.warn(
                "HomeGateway",
                "pipe_client stage=response command=$command requestId=$requestId " +
                    "result=failed reason=${cause::class.simpleName ?: "unknown"}",
            )
            throw cause
        }
    }

    private fun closeActivePipe() {
        runCatching {
            activePipe.getAndSet(null)?.close()
        }
    }
}
