/*
 * Pairs a refreshed dashboard snapshot with its derived status and optional checkout URL.
 */
package ru.zalsarel.dragonvpn.desktop

import ru.zalsarel.dragonvpn.domain.models.DashboardSnapshot

internal data class PurchaseRefreshResult(
    val snapshot: DashboardSnapshot,
    val status: PurchaseRefreshStatus,
    val checkoutUrl: String? = null,
)
