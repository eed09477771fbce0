package ru.zalsarel.dragonvpn.core.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType
import ru.zalsarel.dragonvpn.client.ClientEndpoints
import ru.zalsarel.dragonvpn.client.SupportTicketCreate
import ru.zalsarel.dragonvpn.client.SupportTicketSnapshot

// Support ticket requests: fetching one ticket by id and creating a new ticket.
// Both run through withAutoRefresh and attach the auth header before sending.
class DragonApiImpl(
    private val client: HttpClient,
    private val baseUrl: String,
) : DragonApi {

    override suspend fun supportTicket(id: Long): SupportTicketSnapshot = withAutoRefresh {
        // body() decodes into SupportTicketSnapshot, taken from the declared return type.
        client.get {
            url("$baseUrl${ClientEndpoints.supportTicket(id)}")
            addAuth()
        }.body()
    }

    override suspend fun createSupportTicket(payload: SupportTicketCreate): SupportTicketSnapshot = withAutoRefresh {
        client.post {
            // The path is appended to baseUrl without a separator, so baseUrl should carry no
            // trailing slash or the request gets a double slash.
            url("$baseUrl/v1/support/tickets")
            addAuth()
            // Declares the body as JSON so setBody's payload is encoded and sent as JSON.
            contentType(ContentType.Application.Json)
            setBody(payload)
        }.body()
    }

}
