/*
 * Pairs the refreshed dashboard snapshot with the status derived from it.
 */
package ru.zalsarel.dragonvpn.desktop

import ru.zalsarel.dragonvpn.domain.models.DashboardSnapshot

data class PurchaseRefreshResult(
    val snapshot: DashboardSnapshot,
    val status: PurchaseRefreshStatus,
)
