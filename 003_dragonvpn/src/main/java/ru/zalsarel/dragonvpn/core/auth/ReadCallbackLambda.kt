/*
 * Handles one OAuth redirect on a loopback server socket. It accepts one connection, parses the
 * query string of the request line into decoded parameters, and skips the remaining headers. It
 * then replies with the handler's success or error page and returns the parameters as a Callback.
 * Each call blocks until a browser connects.
 */
package ru.zalsarel.dragonvpn.core.auth

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.ServerSocket
import java.net.URLDecoder
import kotlin.io.use

/**
 * Утилита для работы с loopback callback сервером Google OAuth.
 */
internal class ReadCallbackLambda(
    private val socket: ServerSocket,
    private val handler: OAuthHandler,
) {
    operator fun invoke(): OAuthHandler.Callback {
        socket.accept().use { connectionSocket ->
            val reader = BufferedReader(
                InputStreamReader(connectionSocket.getInputStream(), Charsets.UTF_8),
            )
            val requestLine = reader.readLine()
                ?: throw Exception("Пустой callback-запрос от браузера")
            // For a line such as "GET /cb?code=a&state=b HTTP/1.1", the target is
            // "/cb?code=a&state=b".
            val requestTarget = requestLine.split(" ").getOrNull(1)
                ?: throw Exception("Некорректный callback-запрос")
            val query = requestTarget.substringAfter("?", "")
            val params = query.split("&")
                .mapNotNull { part ->
                    val separator = part.indexOf('=')
                    // Parts without '=' are dropped, and for duplicate keys toMap keeps the last
                    // value.
                    if (separator < 0) null
                    else URLDecoder.decode(part.substring(0, separator), "UTF-8") to
                        URLDecoder.decode(part.substring(separator + 1), "UTF-8")
                }
                .toMap()

            // Headers end at a blank line, and a null from readLine at end of stream also stops
            // the loop.
            while (reader.readLine().orEmpty().isNotEmpty()) {
                // Читаем и пропускаем остальные HTTP заголовки.
            }

            val html = if (params["error"].isNullOrBlank()) {
                handler.successPageHtml()
            } else {
                handler.errorPageHtml()
            }
            val response = buildString {
                append("HTTP/1.1 200 OK\r\n")
                append("Content-Type: text/html; charset=utf-8\r\n")
                // The length counts UTF-8 bytes rather than characters, so non-ASCII text is
                // measured correctly.
                append("Content-Length: ${html.toByteArray(Charsets.UTF_8).size}\r\n")
                append("Connection: close\r\n\r\n")
                append(html)
            }
            connectionSocket.getOutputStream().write(response.toByteArray(Charsets.UTF_8))
            connectionSocket.getOutputStream().flush()

            // A missing state becomes an empty string, while code and error stay null when absent.
            return OAuthHandler.Callback(
                code = params["code"],
                state = params["state"].orEmpty(),
                error = params["error"],
                errorDescription = params["error_description"],
            )
        }
    }
}
