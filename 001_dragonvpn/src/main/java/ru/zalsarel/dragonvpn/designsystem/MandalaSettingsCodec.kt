/*
 * Converts MandalaSettings to and from a JSON string, storing enums by their names and points as
 * float pairs. Decoding returns null for malformed JSON or an unknown shape or color. It falls
 * back on defaults for an unknown motion mode or a bad speed, and drops non-finite points.
 */
package ru.zalsarel.dragonvpn.designsystem

import androidx.compose.ui.geometry.Offset
import kotlinx.serialization.json.Json

object MandalaSettingsCodec {
    /**
     * Only the first 2,000 custom points are written, so a longer list is cut short on save.
     */
    fun encode(settings: MandalaSettings): String = json.encodeToString(
        StoredMandalaSettings.serializer(),
        StoredMandalaSettings(
            shape = settings.shape.name,
            color = settings.color.name,
            motionMode = settings.motionMode.name,
            animationSpeed = settings.animationSpeed,
            customShapePoints = settings.customShapePoints
                .take(MAX_STORED_CUSTOM_POINTS)
                .map { point -> StoredMandalaPoint(point.x, point.y) },
        ),
    )

    // Returns null when the stored data cannot be parsed or names an unknown shape or color.
    fun decode(value: String): MandalaSettings? =
        runCatching {
            // Malformed JSON throws here, and runCatching turns that into a null result.
            val stored = json.decodeFromString(StoredMandalaSettings.serializer(), value)
            // An unknown shape or color makes `return null` leave decode at once, while an unknown
            // motion mode becomes ROTATE. A NaN or infinite speed becomes DEFAULT_SPEED, and any
            // other speed is clamped into MIN_SPEED..MAX_SPEED.
            MandalaSettings(
                shape = MandalaShape.entries.firstOrNull { it.name == stored.shape } ?: return null,
                color = MandalaColor.entries.firstOrNull { it.name == stored.color } ?: return null,
                motionMode = MandalaMotionMode.entries.firstOrNull { it.name == stored.motionMode }
                    ?: MandalaMotionMode.ROTATE,
                animationSpeed = stored.animationSpeed
                    .takeIf(Float::isFinite)
                    ?.coerceIn(MandalaConstants.MIN_SPEED, MandalaConstants.MAX_SPEED)
                    ?: MandalaConstants.DEFAULT_SPEED,
                customShapePoints = stored.customShapePoints
                    .take(MAX_STORED_CUSTOM_POINTS)
                    .filter { point -> point.x.isFinite() && point.y.isFinite() }
                    .map { point -> Offset(point.x, point.y) },
            )
        }.getOrNull()

    /**
     * With unknown keys ignored, JSON that holds extra fields still decodes.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }
    private const val MAX_STORED_CUSTOM_POINTS: Int = 2_000
}
