/*
 * Possible outcomes of a purchase check, from awaiting payment to ready access.
 */
package ru.zalsarel.dragonvpn.desktop

internal enum class PurchaseRefreshStatus {
    PendingPayment,
    ProvisioningAccess,
    Ready,
    Cancelled,
    Failed,
    Refunded,
}
