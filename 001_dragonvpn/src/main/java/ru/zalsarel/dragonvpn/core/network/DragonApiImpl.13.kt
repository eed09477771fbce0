package ru.zalsarel.dragonvpn.core.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import ru.zalsarel.dragonvpn.client.ClientEndpoints
import ru.zalsarel.dragonvpn.client.SupportTicketCreate
import ru.zalsarel.dragonvpn.client.SupportTicketList
import ru.zalsarel.dragonvpn.client.SupportTicketSnapshot

/**
 * Реализация [DragonApi]. Все методы с авторизацией оборачиваются
 * [withAutoRefresh].
 */
@Suppress("TooManyFunctions")
class DragonApiImpl(
    internal val client: HttpClient,
    private val baseUrl: String,
) : DragonApi {

    override suspend fun supportTickets(): SupportTicketList = withAutoRefresh {
        client.get("$baseUrl/v1/support/tickets") {
            // The auth header is added inside the block given to withAutoRefresh, so it is set
            // each time that block runs.
            addAuth()
        }.body()
    }

    override suspend fun supportTicket(id: Long): SupportTicketSnapshot = withAutoRefresh {
        client.get(baseUrl + ClientEndpoints.supportTicket(id)) {
            addAuth()
        }.body()
    }

    override suspend fun createSupportTicket(payload: SupportTicketCreate): SupportTicketSnapshot =
        withAutoRefresh {
            client.post("$baseUrl/v1/support/tickets") {
                addAuth()
                // Declaring JSON lets Ktor content negotiation choose a serializer for payload in
                // setBody. Without it, the body is not encoded as JSON.
                contentType(ContentType.Application.Json)
                setBody(payload)
            }.body()
        }
}
