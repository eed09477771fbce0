/*
 * Downloads an image from a URL and decodes it with Skia into a Compose bitmap painter.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap

import java.net.URL

import org.jetbrains.skia.Image

/**
 * Reads the whole stream into memory before decoding and closes it afterwards; a malformed URL,
 * network error or undecodable bytes yield null instead of throwing.
 */
suspend fun loadRemotePainter(url: String): BitmapPainter? = runCatching {
    URL(url).openStream().use { stream ->
        BitmapPainter(Image.makeFromEncoded(stream.readBytes()).toComposeImageBitmap())
    }
}.getOrNull()
