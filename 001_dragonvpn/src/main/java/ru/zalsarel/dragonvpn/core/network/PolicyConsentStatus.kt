/*
 * Serializable consent state for one policy, mapping snake_case JSON keys through SerialName;
 * every field except policyType falls back to its default when absent.
 */
package ru.zalsarel.dragonvpn.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PolicyConsentStatus(
    @SerialName("policy_type") val policyType: String,
    val label: String = "",
    val url: String = "",
    @SerialName("required_version") val requiredVersion: String = "",
    val consented: Boolean = false,
    @SerialName("up_to_date") val upToDate: Boolean = false,
)
