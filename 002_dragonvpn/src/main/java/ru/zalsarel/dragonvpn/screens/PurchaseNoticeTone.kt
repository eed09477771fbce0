/*
 * Tone of the payment notice; startPlanPurchase sets Info after opening the page.
 */
package ru.zalsarel.dragonvpn.screens

internal enum class PurchaseNoticeTone {
    Info,
    Success,
}
