/*
 * Serves a single OAuth redirect from the browser on a local socket. It accepts one connection on
 * the IO dispatcher, parses the query parameters from the request line and skips the headers. It
 * then answers with the handler's success or error HTML page and returns the code, state and error
 * fields as a Callback. The connection is closed when the block ends, whether it succeeds or
 * throws.
 */
package ru.zalsarel.dragonvpn.core.auth

import java.net.ServerSocket
import java.net.URLDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Локальный HTTP-сервер для приёма OAuth callback из браузера:
 * простая HTTP/1.1 GET парсилка, ровно для одного redirect'а.
 */
internal suspend fun readCallback(
    socket: ServerSocket,
    handler: OAuthHandler,
): OAuthHandler.Callback = withContext(Dispatchers.IO) {
    val client = socket.accept()
    client.use { c ->
        val reader = c.getInputStream().bufferedReader(Charsets.UTF_8)
        // Первая строка: "GET <path>?<query> HTTP/1.1"
        val requestLine = reader.readLine() ?: throw Exception("Пустой callback-запрос от браузера")
        // Takes the second space-separated token. For "GET /cb?code=a&state=b HTTP/1.1" this is
        // "/cb?code=a&state=b".
        val pathAndQuery = requestLine.split(" ").getOrNull(1)
            ?: throw Exception("Некорректный callback-запрос")

        val qIdx = pathAndQuery.indexOf('?')
        val query = if (qIdx >= 0) pathAndQuery.substring(qIdx + 1) else ""
        val params = query.split("&")
            .mapNotNull { part ->
                val eq = part.indexOf('=')
                // Parts without '=' are dropped. A repeated key keeps its last value, because
                // toMap overwrites earlier pairs.
                if (eq < 0) null
                else URLDecoder.decode(part.substring(0, eq), "UTF-8") to
                    URLDecoder.decode(part.substring(eq + 1), "UTF-8")
            }
            .toMap()

        // Drain headers
        while (true) {
            // Reads up to the blank line that ends the headers; any request body is left unread.
            val line = reader.readLine() ?: break
            if (line.isEmpty()) break
        }

        // HTML-страница с результатом входа
        val html =
            if (params["error"].isNullOrBlank()) handler.successPageHtml()
            else handler.errorPageHtml()

        // Content-Length must count UTF-8 bytes, not characters, because non-ASCII characters take
        // several bytes each.
        val body = html.toByteArray(Charsets.UTF_8)
        val resp = buildString {
            append("HTTP/1.1 200 OK\r\n")
            append("Content-Type: text/html; charset=utf-8\r\n")
            append("Content-Length: ${body.size}\r\n")
            append("Connection: close\r\n\r\n")
            append(html)
        }
        c.getOutputStream().write(resp.toByteArray(Charsets.UTF_8))
        c.getOutputStream().flush()

        OAuthHandler.Callback(
            code = params["code"],
            // state может отсутствовать на некорректном или подставленном
            // callback.
            state = params["state"].orEmpty(),
            error = params["error"],
            errorDescription = params["error_description"],
        )
    }
}
