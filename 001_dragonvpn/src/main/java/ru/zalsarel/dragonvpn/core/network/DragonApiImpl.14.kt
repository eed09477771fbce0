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

// Support ticket and support repair calls.
// Members used here but declared elsewhere in this class:
//   fun HttpRequestBuilder.addAuth()
//   suspend fun <T> withAutoRefresh(refresh: Boolean = false, block: suspend () -> T): T
class DragonApiImpl(
    private val client: HttpClient,
    private val baseUrl: String,
) : DragonApi {

    override suspend fun replySupportTicket(id: Long, message: String): SupportTicketSnapshot =
        withAutoRefresh {
            client.post(baseUrl + ClientEndpoints.supportMessages(id)) {
                // Auth is attached inside the withAutoRefresh block, so each run of the block
                // builds its request with the credentials current at that moment.
                addAuth()
                // The JSON content type lets setBody serialize the SupportTicketReply object.
                contentType(ContentType.Application.Json)
                setBody(SupportTicketReply(message))
            }.body()
        }

    override suspend fun closeSupportTicket(id: Long): SupportTicketSnapshot =
        withAutoRefresh {
            client.post(baseUrl + ClientEndpoints.supportClose(id)) {
                // No body is sent; the ticket id in the path is the only input.
                addAuth()
            }.body()
        }

    override suspend fun supportRepair(): SupportRepairResponse = withAutoRefresh {
        client.post(baseUrl + "/v1/support/repair") { addAuth() }.body()
    }

}
