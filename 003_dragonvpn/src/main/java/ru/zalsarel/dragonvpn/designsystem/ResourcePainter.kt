/*
 * Loads a classpath resource's bytes and decodes them with Skia into a bitmap Painter, caching
 * both steps across recompositions.
 */
package ru.zalsarel.dragonvpn.designsystem

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import org.jetbrains.skia.Image

/**
 * Painter из classpath-ресурса: сначала ищется через context classloader,
 * затем через classloader модуля.
 */
@Composable
fun resourceBitmapPainter(resourceName: String): Painter {
    val bytes = remember(resourceName) {
        // Falls back to the module's class loader when the thread has no context loader; if the
        // resource is missing there too, the call throws IllegalStateException.
        val classLoader = Thread.currentThread().contextClassLoader ?: ResourcePainterMarker::class.java.classLoader
        val stream = classLoader.getResourceAsStream(resourceName)
            ?: ResourcePainterMarker::class.java.classLoader.getResourceAsStream(resourceName)
            ?: error("Resource not found: $resourceName")
        stream.use { it.readBytes() }
    }
    // Decoding reruns only when bytes changes, and that happens only when resourceName does.
    return remember(bytes) { BitmapPainter(Image.makeFromEncoded(bytes).toComposeImageBitmap()) }
}

private class ResourcePainterMarker
