/*
 * Sends support-ticket requests through Ktor's HttpClient. Replying posts the message as a JSON
 * body, closing posts with no body, and both decode the response into a SupportTicketSnapshot.
 * Each call runs inside withAutoRefresh and adds auth to its request.
 */
package ru.zalsarel.dragonvpn.core.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import ru.zalsarel.dragonvpn.client.ClientEndpoints
import ru.zalsarel.dragonvpn.client.SupportTicketReply
import ru.zalsarel.dragonvpn.client.SupportTicketSnapshot

class DragonApiImpl(
    private val client: HttpClient,
    private val baseUrl: String
) : DragonApi {

    override suspend fun replySupportTicket(id: Long, message: String): SupportTicketSnapshot = withAutoRefresh {
        client.post("$baseUrl${ClientEndpoints.supportMessages(id)}") {
            addAuth()
            // The JSON content type tells the client how to encode the SupportTicketReply given to
            // setBody.
            contentType(ContentType.Application.Json)
            setBody(SupportTicketReply(message))
        }.body()
    }

    override suspend fun closeSupportTicket(id: Long): SupportTicketSnapshot = withAutoRefresh {
        // No body or content type is sent; the ticket id in the path is the only input.
        client.post("$baseUrl${ClientEndpoints.supportClose(id)}") { addAuth() }.body()
    }
}
