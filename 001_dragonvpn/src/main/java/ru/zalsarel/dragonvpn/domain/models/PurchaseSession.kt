/*
 * Holds a checkout URL, an optional payment id and a provider name.
 */
package ru.zalsarel.dragonvpn.domain.models

data class PurchaseSession(
    val paymentId: String?,
    val checkoutUrl: String,
    val provider: String = "yookassa"
)
