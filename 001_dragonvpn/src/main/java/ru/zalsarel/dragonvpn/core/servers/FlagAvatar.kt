/*
 * Loads a country's flag PNG on the IO dispatcher and shows it as a round Compose avatar, decoding
 * the bytes with Skia into an ImageBitmap. FlagAvatar's produced state starts as null and reloads
 * whenever flagCode changes, so text is drawn first and replaced once a bitmap arrives.
 */
package ru.zalsarel.dragonvpn.core.servers

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Image as SkiaImage
import ru.zalsarel.dragonvpn.designsystem.dragonSurfaceSoft
import ru.zalsarel.dragonvpn.designsystem.dragonText

// Renders the flag PNG off the caller's thread.
suspend fun loadFlagPng(countryCode: String): ByteArray? = withContext(Dispatchers.IO) {
    FlagAssetRenderer.loadPng(countryCode)
}

/**
 * Round flag for a country code. Until the PNG is ready, or when there is none (AUTO), the
 * branded symbol or else the fallback letters are shown.
 */
@Composable
fun FlagAvatar(flagCode: String, fallback: String, modifier: Modifier = Modifier, branded: String? = null) {
    val flag by produceState<ImageBitmap?>(null, flagCode) {
        // A null result from the loader leaves the state null, so the text branch stays.
        value = loadFlagPng(flagCode)?.let { SkiaImage.makeFromEncoded(it).toComposeImageBitmap() }
    }
    Box(
        modifier = modifier.clip(CircleShape).background(dragonSurfaceSoft),
        contentAlignment = Alignment.Center,
    ) {
        // The local copy allows a smart cast, which a delegated property does not.
        val bitmap = flag
        if (bitmap != null) {
            // Crop fills the whole circle, trimming the edges of non-square flags.
            Image(bitmap, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            // A null or blank branded value, such as "", falls back to the fallback letters.
            Text(branded?.takeIf(String::isNotBlank) ?: fallback, color = dragonText)
        }
    }
}
