/*
 * Holds a payment channel's code, provider and display title for the plan purchase screen.
 */
package ru.zalsarel.dragonvpn.screens

internal data class PlanPaymentChannel(
    val code: String,
    val provider: String,
    val title: String,
)
