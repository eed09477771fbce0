package ru.zalsarel.dragonvpn.core.servers

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Renders the flag PNG off the caller's thread.
suspend fun loadFlagPng(countryCode: String): ByteArray? = withContext(Dispatchers.IO) {
    // Any null from the renderer passes straight back to the caller.
    FlagAssetRenderer.loadPng(countryCode)
}
