/*
 * Cancels an account merge through the API and throws IllegalStateException when the response is
 * not ok.
 */
package ru.zalsarel.dragonvpn.screens

import ru.zalsarel.dragonvpn.core.network.DragonApi

internal suspend fun cancelAccountMerge(api: DragonApi) {
    if (!api.cancelAccountMerge().ok) throw IllegalStateException("Check failed.")
}
