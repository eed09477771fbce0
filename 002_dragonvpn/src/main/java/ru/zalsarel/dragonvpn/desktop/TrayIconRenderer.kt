/*
 * Turns a classpath image into a square tray icon. render loads the resource as a glyph,
 * rasterizing SVG through Batik at a higher resolution or reading other formats with ImageIO, then
 * crops it to its non-transparent bounds. composeBadge draws a dark rounded square with a border,
 * scales the glyph to about two thirds of the icon, recolors it with TrayPalette.action and
 * centers it. A missing or unreadable resource yields no glyph, and a bold letter is drawn in its
 * place.
 */
package ru.zalsarel.dragonvpn.desktop

import java.awt.AlphaComposite
import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.StringReader
import javax.imageio.ImageIO
import kotlin.math.roundToInt
import org.apache.batik.transcoder.TranscoderInput
import org.apache.batik.transcoder.TranscoderOutput
import org.apache.batik.transcoder.image.PNGTranscoder

/**
 * Builds the tray image from a classpath resource.
 *
 * Reads the tray icon resource and renders it, tinted gold, on a rounded badge.
 */
object TrayIconRenderer {
    /** Loads [resourceName] from classpath and returns it on the Dracon VPN badge. */
    fun render(resourceName: String, size: Int): BufferedImage {
        // runCatching swallows any exception from reading, transcoding or decoding, so a broken
        // resource falls back to the drawn letter instead of propagating.
        val glyph = runCatching { loadGlyph(resourceName, size) }.getOrNull()
        return composeBadge(glyph, size)
    }

    private val xmlDeclarationRegex = Regex("<\\?xml[^>]*\\?>", RegexOption.IGNORE_CASE)
    private val doctypeRegex = Regex("<!DOCTYPE[\\s\\S]*?>", RegexOption.IGNORE_CASE)

    private fun loadGlyph(resourceName: String, size: Int): BufferedImage? {
        // A missing resource returns null, which leads to the fallback letter.
        val url = TrayIconRenderer::class.java.classLoader.getResource(resourceName) ?: return null
        val image = url.openStream().use { input ->
            when {
                resourceName.endsWith(".svg", ignoreCase = true) -> {
                    val svgText = input.bufferedReader(Charsets.UTF_8).use { it.readText() }
                    // SVG is rasterized at four times the icon size, but at least 128 px. For
                    // example, size 16 gives 128 and size 48 gives 192, so the later crop and
                    // downscale keep detail.
                    renderSvg(sanitizeSvg(svgText), (size * 4).coerceAtLeast(128))
                }
                else -> ImageIO.read(input)
            }
        } ?: return null
        // Removing transparent padding makes scaleToFit size the visible shape itself rather than
        // its canvas.
        return cropToContent(image)
    }

    /**
     * Removing the XML declaration and DOCTYPE hands Batik text that starts at the root element.
     * [\s\S] lets the DOCTYPE match span lines.
     */
    private fun sanitizeSvg(svgText: String): String =
        svgText
            .replace(xmlDeclarationRegex, "")
            .replace(doctypeRegex, "")
            .trim()

    private fun renderSvg(svgText: String, size: Int): BufferedImage? {
        val transcoder = PNGTranscoder()
        // Width and height are both fixed to size, so Batik fills a square of that many pixels.
        transcoder.addTranscodingHint(PNGTranscoder.KEY_WIDTH, size.toFloat())
        transcoder.addTranscodingHint(PNGTranscoder.KEY_HEIGHT, size.toFloat())
        return ByteArrayOutputStream().use { output ->
            transcoder.transcode(
                TranscoderInput(StringReader(svgText)),
                TranscoderOutput(output)
            )
            // The transcoder writes PNG bytes, which are decoded back into a BufferedImage.
            ImageIO.read(ByteArrayInputStream(output.toByteArray()))
        }
    }

    private fun composeBadge(glyph: BufferedImage?, size: Int): BufferedImage {
        val image = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
        val g = image.createGraphics()
        configureGraphics(g)

        // For size 32, outerInset is round(1.92) = 2, the diameter is 28 and the arc is
        // round(13.44) = 13. For size 16, the inset is 1 and the arc of 7 is raised to 10.
        val outerInset = (size * 0.06f).roundToInt().coerceAtLeast(1)
        val diameter = size - outerInset * 2
        val borderColor = Color(245, 158, 11, 210)
        val fillColor = Color(20, 18, 24, 245)

        g.color = fillColor
        g.fillRoundRect(
            outerInset,
            outerInset,
            diameter,
            diameter,
            (size * 0.42f).roundToInt().coerceAtLeast(10),
            (size * 0.42f).roundToInt().coerceAtLeast(10)
        )
        g.color = borderColor
        // drawRoundRect covers width+1 pixels, so diameter-1 keeps the border inside the filled
        // area.
        g.drawRoundRect(
            outerInset,
            outerInset,
            diameter - 1,
            diameter - 1,
            (size * 0.42f).roundToInt().coerceAtLeast(10),
            (size * 0.42f).roundToInt().coerceAtLeast(10)
        )

        // The glyph's longer side is fit to 68% of size, at least 14. Size 32 gives 22, and size
        // 16 gives 11, raised to 14.
        val tintedGlyph = glyph?.let { tintImage(scaleToFit(it, (size * 0.68f).roundToInt().coerceAtLeast(14)), TrayPalette.action) }
        if (tintedGlyph != null) {
            val x = (size - tintedGlyph.width) / 2
            val y = (size - tintedGlyph.height) / 2
            g.drawImage(tintedGlyph, x, y, null)
        } else {
            drawFallbackGlyph(g, size)
        }

        g.dispose()
        return image
    }

    private fun drawFallbackGlyph(graphics: Graphics2D, size: Int) {
        graphics.color = TrayPalette.action
        graphics.font = Font("Dialog", Font.BOLD, (size * 0.42f).roundToInt().coerceAtLeast(12))
        val metrics = graphics.fontMetrics
        val text = "D"
        val x = (size - metrics.stringWidth(text)) / 2
        // The baseline sits one ascent below the top of the vertically centered text box.
        val y = (size - metrics.height) / 2 + metrics.ascent
        graphics.drawString(text, x, y)
    }

    private fun tintImage(source: BufferedImage, color: Color): BufferedImage {
        val mask = BufferedImage(source.width, source.height, BufferedImage.TYPE_INT_ARGB)
        val g = mask.createGraphics()
        configureGraphics(g)
        g.drawImage(source, 0, 0, null)
        // SrcIn paints the fill color only where the drawn glyph has alpha, so the shape keeps its
        // transparency but takes a single color.
        g.composite = AlphaComposite.SrcIn
        g.color = color
        g.fillRect(0, 0, source.width, source.height)
        g.dispose()
        return mask
    }

    private fun scaleToFit(source: BufferedImage, maxSize: Int): BufferedImage {
        // The smaller ratio keeps the aspect ratio. A 200x100 source with maxSize 22 gives a ratio
        // of 0.11 and a size of 22x11, and smaller sources are enlarged.
        val ratio = minOf(maxSize.toDouble() / source.width, maxSize.toDouble() / source.height)
        val width = (source.width * ratio).roundToInt().coerceAtLeast(1)
        val height = (source.height * ratio).roundToInt().coerceAtLeast(1)
        val scaled = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        val g = scaled.createGraphics()
        configureGraphics(g)
        g.drawImage(source, 0, 0, width, height, null)
        g.dispose()
        return scaled
    }

    private fun cropToContent(source: BufferedImage): BufferedImage {
        var minX = source.width
        var minY = source.height
        // Starting max below min lets the check after the loop detect that no pixel had alpha.
        var maxX = -1
        var maxY = -1

        for (y in 0 until source.height) {
            for (x in 0 until source.width) {
                // ushr 24 takes the top byte of the ARGB int, which is alpha.
                val alpha = source.getRGB(x, y) ushr 24
                if (alpha != 0) {
                    minX = minOf(minX, x)
                    minY = minOf(minY, y)
                    maxX = maxOf(maxX, x)
                    maxY = maxOf(maxY, y)
                }
            }
        }

        if (maxX < minX || maxY < minY) {
            // A fully transparent image is returned uncropped.
            return source
        }

        val width = maxX - minX + 1
        val height = maxY - minY + 1
        val cropped = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        val g = cropped.createGraphics()
        configureGraphics(g)
        // The source corners are exclusive, so maxX + 1 and maxY + 1 include the last opaque
        // column and row.
        g.drawImage(source, 0, 0, width, height, minX, minY, maxX + 1, maxY + 1, null)
        g.dispose()
        return cropped
    }

    private fun configureGraphics(graphics: Graphics2D) {
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
    }
}
