/*
 * Merges the account from the given summary through the controller and rethrows any failure held
 * in the returned Result.
 */
package ru.zalsarel.dragonvpn.screens

import ru.zalsarel.dragonvpn.core.auth.AccountServicesController
import ru.zalsarel.dragonvpn.core.network.MergeAccountSummary

internal suspend fun mergeAccount(
    controller: AccountServicesController,
    account: MergeAccountSummary,
) {
    controller.merge(account.accountId).getOrThrow()
}
