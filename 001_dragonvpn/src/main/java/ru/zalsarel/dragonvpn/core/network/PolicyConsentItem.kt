/*
 * One consent entry: the policy type serializes under the key policy_type, and consented defaults
 * to true.
 */
package ru.zalsarel.dragonvpn.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PolicyConsentItem(
    @SerialName("policy_type") val policyType: String,
    val consented: Boolean = true,
)
