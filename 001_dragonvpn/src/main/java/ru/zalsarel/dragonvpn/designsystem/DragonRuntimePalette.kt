/*
 * Holds the active palette as Compose state, so composables that read current recompose when it is
 * reassigned.
 */
package ru.zalsarel.dragonvpn.designsystem

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal object DragonRuntimePalette {
    var current: DragonPalette by mutableStateOf(darkPalette)
}
