/*
 * Purchase progress stages, from unpaid, through access being set up, to ready.
 */
package ru.zalsarel.dragonvpn.desktop

enum class PurchaseRefreshStatus {
    PendingPayment,
    ProvisioningAccess,
    Ready,
}
