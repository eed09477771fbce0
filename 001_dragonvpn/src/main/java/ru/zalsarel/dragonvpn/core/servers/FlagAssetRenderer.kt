/*
 * Renders the bundled country flag SVGs into PNG bytes for a two-letter country code. loadPng
 * checks the code first. For the default 96x72 size it serves a render from a process-wide
 * concurrent cache when one exists. Otherwise it reads flags/4x3/<code>.svg from the class path,
 * removes the XML declaration and DOCTYPE, and passes the markup to the Batik PNG transcoder at
 * the requested size. An invalid code, a missing resource or a render error each return null, and
 * only successful default-size renders are stored.
 */
package ru.zalsarel.dragonvpn.core.servers

import java.io.ByteArrayOutputStream
import java.io.StringReader
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import org.apache.batik.transcoder.TranscoderInput
import org.apache.batik.transcoder.TranscoderOutput
import org.apache.batik.transcoder.image.PNGTranscoder
import kotlin.text.Regex
import kotlin.text.RegexOption

object FlagAssetRenderer {
    private const val DEFAULT_WIDTH = 96
    private const val DEFAULT_HEIGHT = 72

    private val xmlDeclarationRegex = Regex("""<\?xml[^>]*\?>""", RegexOption.IGNORE_CASE)
    private val doctypeRegex = Regex("""<!DOCTYPE[\s\S]*?>""", RegexOption.IGNORE_CASE)
    private val renderedPngCache = ConcurrentHashMap<String, ByteArray>()

    fun loadPng(
        countryCode: String,
        width: Int = DEFAULT_WIDTH,
        height: Int = DEFAULT_HEIGHT
    ): ByteArray? {
        // Accepts only two ASCII letters after trimming and lower-casing, so " DE " becomes "de",
        // while "deu" or "d1" returns null before any I/O.
        val normalizedCode = countryCode
            .trim()
            .lowercase(Locale.ROOT)
            .takeIf { it.length == 2 && it.all { char -> char in 'a'..'z' } }
            ?: return null

        if (width == DEFAULT_WIDTH && height == DEFAULT_HEIGHT) {
            // The cache key is the code alone, so only the default size may be read from or stored
            // in it.
            renderedPngCache[normalizedCode]?.let { return it }
        }

        val resourcePath = "flags/4x3/$normalizedCode.svg"
        // Tries the thread context loader first, then this object's own loader. distinct skips the
        // second lookup when both are the same loader, and use closes the stream after reading.
        val svgMarkup = listOfNotNull(
            Thread.currentThread().contextClassLoader,
            FlagAssetRenderer::class.java.classLoader
        )
            .distinct()
            .firstNotNullOfOrNull { classLoader ->
                classLoader.getResourceAsStream(resourcePath)
                    ?.bufferedReader()
                    ?.use { it.readText() }
            } ?: return null

        // A failed render returns null and caches nothing, so the next call tries again.
        return renderSvg(
            svgMarkup = svgMarkup,
            width = width,
            height = height
        )?.let { png ->
            if (width == DEFAULT_WIDTH && height == DEFAULT_HEIGHT) {
                // Prefer an entry cached concurrently by another caller
                renderedPngCache.putIfAbsent(normalizedCode, png) ?: png
            } else {
                png
            }
        }
    }

    private fun renderSvg(
        svgMarkup: String,
        width: Int,
        height: Int
    ): ByteArray? {
        // Any Exception from transcoding is logged to standard error and turned into null.
        return try {
            val transcoder = PNGTranscoder().apply {
                addTranscodingHint(PNGTranscoder.KEY_WIDTH, width.toFloat())
                addTranscodingHint(PNGTranscoder.KEY_HEIGHT, height.toFloat())
            }
            ByteArrayOutputStream().use { output ->
                transcoder.transcode(
                    TranscoderInput(StringReader(sanitizeSvg(svgMarkup))),
                    TranscoderOutput(output)
                )
                output.toByteArray()
            }
        } catch (error: Exception) {
            System.err.println(
                "Flag SVG render failed: ${error::class.java.simpleName}: ${error.message}"
            )
            null
        }
    }

    /**
     * Removes every XML declaration and every DOCTYPE block before parsing. A DOCTYPE is matched
     * lazily up to its first '>'.
     */
    private fun sanitizeSvg(svgMarkup: String): String {
        return svgMarkup
            .replace(xmlDeclarationRegex, "")
            .replace(doctypeRegex, "")
            .trim()
    }
}
