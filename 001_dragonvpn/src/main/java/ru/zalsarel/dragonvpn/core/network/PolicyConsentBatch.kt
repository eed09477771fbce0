/*
 * Serializable payload grouping policy consents, with source defaulting to "desktop" when omitted.
 */
package ru.zalsarel.dragonvpn.core.network

import kotlinx.serialization.Serializable

@Serializable
data class PolicyConsentBatch(
    val consents: List<PolicyConsentItem>,
    val source: String = "desktop",
)
