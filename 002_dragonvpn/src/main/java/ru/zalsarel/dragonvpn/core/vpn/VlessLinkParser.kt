package ru.zalsarel.dragonvpn.core.vpn

import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

object VlessLinkParser {
    fun parse(raw: String): VlessLink {
        val value = raw.trim()
        require(value.startsWith("vless://")) { "Only VLESS links are supported" }

        val uri = URI(value)
        val userInfo = uri.userInfo.orEmpty()
        val uuid = decode(userInfo).trim()
        val host = uri.host.orEmpty().trim()
        val port = if (uri.port > 0) uri.port else 443
        require(uuid.isNotBlank()) { "VLESS UUID is empty" }
        require(host.isNotBlank()) { "VLESS host is empty" }

        val query = parseQuery(uri.rawQuery.orEmpty())
        return VlessLink(
            uuid = uuid,
            host = host,
            port = port,
            security = query["security"]?.lowercase()?.ifBlank { null } ?: "none",
            transport = query["type"]?.lowercase()?.ifBlank { null } ?: "tcp",
            flow = query["flow"]?.ifBlank { null },
            sni = (query["sni"] ?: query["host"])?.ifBlank { null },
            fingerprint = query["fp"]?.ifBlank { null },
            publicKey = query["pbk"]?.ifBlank { null },
            shortId = query["sid"]?.ifBlank { null },
            spiderX = query["spx"]?.ifBlank { null },
            path = query["path"]?.ifBlank { null },
            wsHost = query["host"]?.ifBlank { null },
            serviceName = (query["serviceName"] ?: query["service_name"])?.ifBlank { null },
        )
    }

    private fun parseQuery(raw: String): Map<String, String> {
        if (raw.isBlank()) return emptyMap()
        return raw.split("&").mapNotNull { part ->
            val index = part.indexOf('=')
            // A part without '=' becomes a key with an empty value, which the later ifBlank calls
            // turn into null; when a key repeats, toMap keeps the last value.
            if (index < 0) {
                decode(part) to ""
            } else {
                decode(part.substring(0, index)) to decode(part.substring(index + 1))
            }
        }.toMap()
    }

    private fun decode(value: String): String = URLDecoder.decode(value, StandardCharsets.UTF_8)
}
