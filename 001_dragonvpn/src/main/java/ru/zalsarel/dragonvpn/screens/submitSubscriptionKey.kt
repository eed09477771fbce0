/*
 * Claims the trimmed subscription key through the API, passing the selected strategy string
 * unchanged.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.runtime.MutableState
import ru.zalsarel.dragonvpn.core.network.DragonApi

internal suspend fun submitSubscriptionKey(
    api: DragonApi,
    key: MutableState<String>,
    strategy: MutableState<String>,
) {
    api.claimSubscriptionKey(key.value.trim(), strategy.value)
}
