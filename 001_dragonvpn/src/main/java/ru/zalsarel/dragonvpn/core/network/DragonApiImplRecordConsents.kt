package ru.zalsarel.dragonvpn.core.network

import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

suspend fun DragonApiImpl.recordConsents(types: List<String>): BooleanResponse {
    // An empty list throws IllegalArgumentException before any request is made.
    require(types.isNotEmpty()) { "Выберите документы для подтверждения." }
    return client.post("$baseUrl/v1/me/consents") {
        addAuth()
        contentType(ContentType.Application.Json)
        // Duplicate types are sent once, in first-seen order.
        setBody(PolicyConsentBatch(types.distinct().map { PolicyConsentItem(type = it) }))
    }.body()
}
