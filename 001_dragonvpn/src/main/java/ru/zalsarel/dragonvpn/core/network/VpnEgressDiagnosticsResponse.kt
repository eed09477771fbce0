/*
 * A data model that kotlinx.serialization decodes from a JSON diagnostics result with snake_case
 * keys.
 */
package ru.zalsarel.dragonvpn.core.network

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Every property has a default, so keys missing from the JSON still decode. networkClass falls
 * back to "unknown". observed_ip also accepts the camelCase key observedIp, when the Json instance
 * has useAlternativeNames on, as it is by default.
 */
@Serializable
data class VpnEgressDiagnosticsResponse(
    @OptIn(ExperimentalSerializationApi::class)
    @SerialName("observed_ip")
    @JsonNames("observedIp")
    val observedIp: String? = null,
    @SerialName("network_class")
    val networkClass: String = "unknown",
    @SerialName("validation_result")
    val validationResult: String = "",
    @SerialName("egress_server_id")
    val egressServerId: Long? = null,
    @SerialName("dns_status")
    val dnsStatus: String? = null,
    @SerialName("checked_at_millis")
    val checkedAtMillis: Long? = null,
    val country: String? = null,
    val message: String? = null,
)
