/*
 * Checks MandalaSettingsCodec: encode and decode round trips, the 2000-point cap, and how bad
 * stored JSON is handled.
 */
package ru.zalsarel.dragonvpn.designsystem

import androidx.compose.ui.geometry.Offset
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class MandalaSettingsCodecTest {
    @Test
    fun settingsRoundTrip() {
        val settings = MandalaSettings(MandalaShape.CUSTOM, MandalaColor.PINK, MandalaMotionMode.ORBIT, 1.5f, listOf(Offset(0.25f, 0.5f), Offset(1f, 0f)))
        assertEquals(settings, MandalaSettingsCodec.decode(MandalaSettingsCodec.encode(settings)))
    }

    @Test
    fun pointsAreCappedAt2000() {
        val settings = MandalaSettings(customShapePoints = List(2_500) { Offset(it.toFloat(), 0f) })
        // 2,500 encoded points decode to 2,000.
        assertEquals(2_000, MandalaSettingsCodec.decode(MandalaSettingsCodec.encode(settings))?.customShapePoints?.size)
    }

    @Test
    fun badInputIsRejectedOrFallsBack() {
        assertNull(MandalaSettingsCodec.decode("{not json"))
        // An unknown shape or color rejects the whole record.
        assertNull(MandalaSettingsCodec.decode(stored(shape = "STAR")))
        assertNull(MandalaSettingsCodec.decode(stored(color = "BLACK")))
        val fallback = MandalaSettingsCodec.decode(stored(motionMode = "SPIN", speed = "9"))
        // An unknown motion mode falls back to ROTATE, and speed 9 comes back as 5. The other
        // defaults must match the stored CIRCLE and CYAN.
        assertEquals(MandalaSettings(shape = MandalaShape.CIRCLE, motionMode = MandalaMotionMode.ROTATE, animationSpeed = 5f), fallback)
    }

    /**
     * Builds stored JSON with an extra unknown key, which decode must ignore.
     */
    private fun stored(shape: String = "CIRCLE", color: String = "CYAN", motionMode: String = "PULSE", speed: String = "3") =
        """{"shape":"$shape","color":"$color","motionMode":"$motionMode","animationSpeed":$speed,"customShapePoints":[],"extra":1}"""
}
