/*
 * Runs the supplied suspending verify call and returns its dashboard snapshot unchanged.
 */
package ru.zalsarel.dragonvpn.screens

import ru.zalsarel.dragonvpn.client.ClubDashboardSnapshot

suspend fun clubTelegramVerify(
    verify: suspend () -> ClubDashboardSnapshot,
): ClubDashboardSnapshot = verify()
