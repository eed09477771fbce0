/*
 * Draws an animated, state-tinted mandala on a Canvas that reflects VPN connection state. The
 * composable derives connected and connecting flags and the ring colour, then runs a frame loop
 * that advances a single `phase` value while animation is allowed. Each draw reads that phase
 * once, turns it into a motion transform (rotation, offset or scale), paints a radial glow and
 * passes the same centre, scale, phase, colours and flags to one per-shape drawer. When animation
 * is off, the phase keeps its last value and a default-constructed transform is used, so the
 * figure stays still.
 */
package ru.zalsarel.dragonvpn.designsystem

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

@Composable
fun DragonMandala(
    modifier: Modifier = Modifier,
    vpnConnected: Boolean  = false,
    vpnConnecting: Boolean = false,
    motionEnabled: Boolean = true,
    settings: MandalaSettings = MandalaSettings()
) {
    // Connected takes priority: if both flags are true, the state counts as connected, not
    // connecting.
    val isConnecting    = vpnConnecting && !vpnConnected
    val isActive        = vpnConnected || isConnecting
    val windowVisible   = LocalDragonWindowVisible.current
    // Animation needs all four conditions: a non-DISABLED shape, a visible window, motion enabled,
    // and an active VPN (connected or connecting).
    val animated        = settings.shape != MandalaShape.DISABLED &&
                          windowVisible && motionEnabled && isActive
    
    val staticColor = settings.color.toColor()
    // Alpha encodes state: full colour when connected, 0.70 while connecting, 0.40 when idle.
    val ringColor = when {
        vpnConnected -> staticColor
        isConnecting -> staticColor.copy(alpha = 0.70f)
        else         -> staticColor.copy(alpha = 0.40f)
    }

    // Фаза анимации; эффект перезапускается при смене анимации, подключения или настроек.
    var phase by remember { mutableStateOf(0f) }

    // `vpnConnected` is a key because the phase speed depends on it. Every restart resets both
    // timestamps to 0, so the first accepted frame after a restart only records its time and does
    // not advance the phase by a stale gap.
    LaunchedEffect(animated, vpnConnected, settings.shape, settings.animationSpeed, settings.motionMode) {
        // With animation off, the loop never starts and `phase` keeps its last value.
        if (!animated) return@LaunchedEffect
        var lastFrameAt = 0L
        var lastUpdateAt = 0L
        while (true) {
            withFrameNanos { now ->
                if (now - lastUpdateAt < MandalaConstants.TARGET_FRAME_TIME_NANOS) return@withFrameNanos
                if (lastFrameAt != 0L) {
                    // The step is capped at 64 ms, so a long stall advances the phase by at most
                    // 64 ms worth. For example, connected at speed 1, a 16 ms frame adds 1.5 × 1 ×
                    // 0.016 = 0.024 rad.
                    val dtMs = ((now - lastFrameAt) / 1_000_000f).coerceAtMost(64f)
                    phase += mandalaPhaseDelta(
                        connected = vpnConnected,
                        speedMultiplier = settings.animationSpeed,
                        elapsedMs = dtMs
                    )
                    // Wrapping by the cycle length keeps the value small, so float precision does
                    // not drift in long sessions.
                    phase %= MandalaConstants.PHASE_CYCLE_RADIANS
                }
                lastFrameAt = now
                lastUpdateAt = now
            }
        }
    }

    // The phase is read once, so the motion transform and every shape in one draw pass use the
    // same value.
    val ph = phase

    Canvas(
        modifier = modifier
            .clipToBounds()
            .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
    ) {
        val c = Offset(size.width / 2f, size.height / 2f)
        // The size in dp is divided by 320 and clamped. For example, a 360 dp square gives 1.125,
        // while 200 dp gives 0.625, which is raised to 0.78.
        val designScale = (size.minDimension / density / 320f).coerceIn(0.78f, 1.20f)
        val motion = if (animated) {
            mandalaMotionTransform(settings.motionMode, ph)
        } else {
            MandalaMotionTransform()
        }
        val visualScale = designScale * motion.scale
        // The motion offset is in dp units, so it is converted with density and the same design
        // scale as the shapes.
        val motionCenter = c + motion.centerOffset * (density * designScale)

        // ── Радиальный glow ──────────────────────────────────────
        val glowRadius  = 152.5f * density * visualScale
        drawCircle(
            brush = Brush.radialGradient(
                colorStops = *arrayOf(
                    0f    to ringColor.copy(alpha = if (vpnConnected) 0.24f else if (isConnecting) 0.18f else 0.11f),
                    0.46f to ringColor.copy(alpha = if (isActive) 0.07f else 0.035f),
                    1f    to Color.Transparent
                ),
                center = motionCenter,
                radius = glowRadius * 1.4f
            ),
            radius = glowRadius * 1.4f,
            center = motionCenter
        )

        // Only the shapes rotate. The glow is drawn before this block and is radially symmetric,
        // so rotation would not change it.
        withTransform({ rotate(motion.rotationDegrees, motionCenter) }) {
            when (settings.shape) {
                MandalaShape.DISABLED -> {}
                MandalaShape.JELLYFISH -> drawJellyfishMandala(motionCenter, visualScale, ph, ringColor, staticColor, vpnConnected, isConnecting)
                MandalaShape.CIRCLE -> drawCircleMandala(motionCenter, visualScale, ph, ringColor, staticColor, vpnConnected, isConnecting)
                MandalaShape.TRIANGLE -> drawTriangleMandala(motionCenter, visualScale, ph, ringColor, staticColor, vpnConnected, isConnecting)
                MandalaShape.SQUARE -> drawSquareMandala(motionCenter, visualScale, ph, ringColor, staticColor, vpnConnected, isConnecting)
                MandalaShape.SPIRAL -> drawSpiralMandala(motionCenter, visualScale, ph, ringColor, staticColor, vpnConnected, isConnecting)
                MandalaShape.CUSTOM -> drawCustomMandala(motionCenter, visualScale, ph, ringColor, staticColor, vpnConnected, isConnecting, settings.customShapePoints)
            }
        }
    }
}

private fun DrawScope.drawJellyfishMandala(
    c: Offset,
    s: Float,
    ph: Float,
    ringColor: Color,
    staticColor: Color,
    isConnected: Boolean,
    isConnecting: Boolean
) {
    // ── Кольца медузы (волны) ──
    val currentIntensity = if (isConnected) 12f else 8f
    // Ring radii start at 68 dp and step by 6.5 dp per ring, before scaling.
    for (ring in 0 until MandalaConstants.JELLYFISH_RINGS) {  // 14 колец: (0..13)
        val baseRadius = (68f + ring * 6.5f) * density * s
        val wavePhase = ring * 0.15f
        
        // The range 0..points is inclusive, giving 161 samples. The last one lands at 2π on the
        // first point, so the outline closes without path.close().
        val points = 160
        val path = Path()
        for (i in 0..points) {
            val angle = i / points.toFloat() * PI.toFloat() * 2f
            
            // This wave does not depend on angle, so each ring swells evenly. Each ring lags the
            // previous one by 0.15 rad, which makes the swell travel outward.
            val wave = sin(ph - wavePhase) * 0.5f + 0.5f
            val numCrests = MandalaConstants.JELLYFISH_PEAKS.toFloat()  // количество гребней
            // Taking the modulo does not change the cosine. The crests vary the radius by
            // ±intensity × 2.2 dp, for example ±26.4 dp when connected, plus a wave of 0–12 dp.
            val crestAngle = angle * numCrests % (PI.toFloat() * 2f)
            val crests = cos(crestAngle) * currentIntensity * 2.2f
            val r = baseRadius + crests * density * s + wave * currentIntensity * density * s
            
            val x = c.x + cos(angle) * r
            val y = c.y + sin(angle) * r
            
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }

        // Outer rings fade: ring 0 has alpha 1, and ring 13 has about 0.07.
        val alpha = 1f - ring / 14f
        val strokeAlpha = if (isConnected) {
            0.15f + alpha * 0.35f
        } else if (isConnecting) {
            0.20f + alpha * 0.40f
        } else {
            0.08f + alpha * 0.22f
        }
        
        // While active, a wide 10 dp stroke at 22% of the line alpha is drawn under the 1 dp line,
        // giving a halo.
        if (isConnected || isConnecting) {
            drawPath(
                path,
                color = ringColor.copy(alpha = strokeAlpha * 0.22f),
                style = Stroke(width = 10.dp.toPx())
            )
        }

        drawPath(
            path,
            color = ringColor.copy(alpha = strokeAlpha),
            style = Stroke(width = 1.dp.toPx())
        )
    }

    // Particle count doubles when connected.
    val tentacles = if (isConnected) 32 else 16

    repeat(tentacles) { i ->
        val particle = jellyfishParticlePosition(i, tentacles, ph, isConnected)
        val r = particle.radius * density * s

        drawCircle(
            color = if (isConnected) staticColor.copy(alpha = 0.9f) else ringColor.copy(alpha = 0.5f),
            radius = (if (isConnected) 1.8f else 1.4f) * density,
            center = Offset(c.x + cos(particle.angle) * r, c.y + sin(particle.angle) * r)
        )
    }
}

/**
 * Returns a particle angle in radians and a radius in unscaled dp; the caller multiplies the
 * radius by density and scale. Base angles are evenly spaced and drift at 0.35 × phase. The radius
 * is 120 ± 14 across six crests, plus 0–8 dp of wave (0–12 connected). For example, index 0 at
 * phase 1.95: the crest term is 14 and the wave is 0.5, so a connected particle sits at 120 + 14 +
 * 6 = 140.
 */
internal fun jellyfishParticlePosition(
    index: Int,
    count: Int,
    phase: Float,
    connected: Boolean
): JellyfishParticlePosition {
    val baseAngle = index / count.toFloat() * PI.toFloat() * 2f
    val angle = baseAngle + phase * 0.35f
    val wave = sin(phase - 1.95f) * 0.5f + 0.5f
    val waveIntensity = if (connected) 12f else 8f
    val crests = cos(baseAngle * 6f) * 14f
    return JellyfishParticlePosition(
        angle = angle,
        radius = 120f + crests + wave * waveIntensity
    )
}

/**
 * Draws twelve concentric circles at 70 + 8i dp. Each circle breathes by up to 10 dp (connected)
 * or 6 dp, lagging 0.2 rad per ring.
 */
private fun DrawScope.drawCircleMandala(
    c: Offset,
    s: Float,
    ph: Float,
    ringColor: Color,
    staticColor: Color,
    isConnected: Boolean,
    isConnecting: Boolean
) {
    val rings = 12
    repeat(rings) { i ->
        val baseRadius = (70f + i * 8f) * density * s
        val wave = sin(ph - i * 0.2f) * 0.5f + 0.5f
        val radiusOffset = wave * (if (isConnected) 10f else 6f)
        val r = baseRadius + radiusOffset * density * s

        val alpha = 1f - i / rings.toFloat()
        val strokeAlpha = if (isConnected) {
            0.2f + alpha * 0.4f
        } else if (isConnecting) {
            0.25f + alpha * 0.45f
        } else {
            0.1f + alpha * 0.25f
        }

        drawCircle(
            ringColor.copy(alpha = strokeAlpha),
            r, c,
            style = Stroke(width = if (isConnected || isConnecting) 2f.dp.toPx() else 1f.dp.toPx())
        )
    }
}

/**
 * Four vertices are drawn and the fourth repeats the first at 2π, closing the triangle. It starts
 * at −π/2, which is the top in screen coordinates, and rotates at 0.3 × phase. The cos(3·angle)
 * term gives each vertex an extra radial push of up to ±8 dp.
 */
private fun DrawScope.drawTriangleMandala(
    c: Offset,
    s: Float,
    ph: Float,
    ringColor: Color,
    staticColor: Color,
    isConnected: Boolean,
    isConnecting: Boolean
) {
    val rings = 10
    repeat(rings) { i ->
        val baseRadius = (80f + i * 9f) * density * s
        val wave = sin(ph - i * 0.18f) * 0.5f + 0.5f
        val amp = wave * (if (isConnected) 11f else 7f)
        
        val p = Path()
        repeat(4) { j ->
            val angle = (j * 2f * PI / 3f).toFloat() - PI.toFloat() / 2f + ph * 0.3f
            val r = baseRadius + amp * density * s + cos(angle * 3f) * 8f * density * s
            val x = c.x + cos(angle) * r
            val y = c.y + sin(angle) * r
            if (j == 0) p.moveTo(x, y) else p.lineTo(x, y)
        }
        
        val alpha = 1f - i / rings.toFloat()
        val strokeAlpha = if (isConnected) 0.18f + alpha * 0.38f
                         else if (isConnecting) 0.23f + alpha * 0.43f
                         else 0.09f + alpha * 0.24f
        
        drawPath(p, color = ringColor.copy(alpha = strokeAlpha),
                 style = Stroke(width = if (isConnected || isConnecting) 2.5f.dp.toPx() else 1.5f.dp.toPx()))
    }
}

/**
 * Five points are drawn and the fifth repeats the first. Vertices sit on the axes, so the outline
 * is a diamond that rotates at 0.2 × phase. The local `size` shadows DrawScope.size in this block
 * and holds the centre-to-vertex distance.
 */
private fun DrawScope.drawSquareMandala(
    c: Offset,
    s: Float,
    ph: Float,
    ringColor: Color,
    staticColor: Color,
    isConnected: Boolean,
    isConnecting: Boolean
) {
    val rings = 10
    repeat(rings) { i ->
        val baseSize = (70f + i * 10f) * density * s
        val wave = sin(ph - i * 0.17f) * 0.5f + 0.5f
        val amp = wave * (if (isConnected) 9f else 5f)
        
        val size = baseSize + amp * density * s
        val rot = ph * 0.2f
        
        val p = Path()
        repeat(5) { k ->
            val angle = (k * PI / 2f).toFloat() + rot
            val x = c.x + cos(angle) * size
            val y = c.y + sin(angle) * size
            if (k == 0) p.moveTo(x, y) else p.lineTo(x, y)
        }
        
        val alpha = 1f - i / rings.toFloat()
        val strokeAlpha = if (isConnected) 0.19f + alpha * 0.37f
                         else if (isConnecting) 0.24f + alpha * 0.42f
                         else 0.10f + alpha * 0.23f
        
        drawPath(p, color = ringColor.copy(alpha = strokeAlpha),
                 style = Stroke(width = if (isConnected || isConnecting) 2.3f.dp.toPx() else 1.3f.dp.toPx()))
    }
}

/**
 * Six open arms, each with 80 samples covering two full turns (4π). The radius grows from 50 dp to
 * about 178 dp, since the last progress value is 79/80. A sine ripple of ±8 dp (connected) or ±5
 * dp rides along each arm.
 */
private fun DrawScope.drawSpiralMandala(
    c: Offset,
    s: Float,
    ph: Float,
    ringColor: Color,
    staticColor: Color,
    isConnected: Boolean,
    isConnecting: Boolean
) {
    val armCount = 6
    repeat(armCount) { arm ->
        val path = Path()
        val points = 80
        val startAngle = (arm * 2f * PI / armCount).toFloat()
        
        repeat(points) { i ->
            val progress = i / points.toFloat()
            val angle = startAngle + progress * 4f * PI.toFloat() + ph
            
            val baseRadius = (50f + progress * 130f) * density * s
            val wave = sin(progress * 8f + ph) * (if (isConnected) 8f else 5f) * density * s
            val r = baseRadius + wave
            
            val x = c.x + cos(angle) * r
            val y = c.y + sin(angle) * r
            
            if (i == 0) {
                path.moveTo(x, y)
            } else {
                path.lineTo(x, y)
            }
        }
        
        val alpha = if (isConnected) 0.35f else if (isConnecting) 0.40f else 0.20f
        drawPath(
            path,
            color = ringColor.copy(alpha = alpha),
            style = Stroke(width = if (isConnected || isConnecting) 2.8f.dp.toPx() else 1.6f.dp.toPx())
        )
    }
}

/**
 * Draws eight nested copies of a user outline. An empty list falls back to the circle mandala.
 * Points are centred on their bounding box and divided by its longer side, which has a floor of 1
 * so a single point or a line does not divide by zero. For example, points spanning x 0..100 and y
 * 0..50 give scale 100. Point (100, 25) then maps to 0.5 × 280 = 140 dp times the ring scale,
 * which is 84 dp for ring 0 at s = 1.
 */
private fun DrawScope.drawCustomMandala(
    c: Offset,
    s: Float,
    ph: Float,
    ringColor: Color,
    staticColor: Color,
    isConnected: Boolean,
    isConnecting: Boolean,
    customPoints: List<Offset>
) {
    if (customPoints.isEmpty()) {
        drawCircleMandala(c, s, ph, ringColor, staticColor, isConnected, isConnecting)
        return
    }

    // Найдем границы для нормализации
    val bounds = customPoints.fold(Pair(Pair(Float.MAX_VALUE, Float.MAX_VALUE), Pair(Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY))) { acc, point ->
        Pair(
            Pair(minOf(acc.first.first, point.x), minOf(acc.first.second, point.y)),
            Pair(maxOf(acc.second.first, point.x), maxOf(acc.second.second, point.y))
        )
    }
    
    val centerX = (bounds.first.first + bounds.second.first) / 2
    val centerY = (bounds.first.second + bounds.second.second) / 2
    val width = (bounds.second.first - bounds.first.first)
    val height = (bounds.second.second - bounds.first.second)
    val scale = maxOf(width, height, 1f)

    // Целевой размер фигуры
    val baseScale = 280f  // базовый коэффициент масштабирования
    
    repeat(8) { i ->
        val primaryScale = (0.6f + i * 0.15f) * s
        val wave = sin(ph - i * 0.16f) * 0.5f + 0.5f
        val amp = wave * (if (isConnected) 15f else 10f)  // амплитуда пульсации
        
        val path = Path()
        customPoints.forEachIndexed { index, point ->
            // Нормализуем точки вокруг центра и масштабируем
            val normX = ((point.x - centerX) / scale) * baseScale * density * primaryScale
            val normY = ((point.y - centerY) / scale) * baseScale * density * primaryScale
            
            // Добавляем вращение и пульсацию
            val angle = atan2(normY, normX)
            val distance = sqrt(normX * normX + normY * normY)
            // The pulse is added after conversion to polar form, so every point moves outward by
            // the same distance. This distance uses density only, not the design scale.
            val newDistance = distance + amp * density
            
            // The whole outline turns slowly, at 0.1 × phase.
            val x = c.x + cos(angle + ph * 0.1f) * newDistance
            val y = c.y + sin(angle + ph * 0.1f) * newDistance
            
            if (index == 0) {
                path.moveTo(x, y)
            } else {
                path.lineTo(x, y)
            }
        }
        // An explicit close is needed here because the last user point does not repeat the first.
        path.close()
        
        val alpha = 1f - i * (1f / 8f)
        val strokeAlpha = if (isConnected) 0.20f + alpha * 0.40f
                         else if (isConnecting) 0.25f + alpha * 0.45f
                         else 0.12f + alpha * 0.28f
        
        drawPath(path, color = ringColor.copy(alpha = strokeAlpha),
                 style = Stroke(width = if (isConnected || isConnecting) 2.5f.dp.toPx() else 1.5f.dp.toPx()))
    }
}

/**
 * Returns radians to add: base speed (1.5 rad/s when connected, 1.0 otherwise) × multiplier ×
 * seconds. A negative elapsed time is treated as 0.
 */
internal fun mandalaPhaseDelta(
    connected: Boolean,
    speedMultiplier: Float,
    elapsedMs: Float
): Float {
    val baseSpeed = if (connected) 1.5f else 1.0f
    val seconds = elapsedMs.coerceAtLeast(0f) / 1_000f
    return baseSpeed * speedMultiplier * seconds
}

/**
 * Maps the phase to a motion. ROTATE turns by the phase in degrees, about 57.3° per radian. BOUNCE
 * moves vertically by ±12. FLY traces a Lissajous path of ±16 by ±10. PULSE scales between 0.94
 * and 1.06. ORBIT circles at radius 13. Offsets are in dp units; the caller scales them by density
 * and the design scale.
 */
internal fun mandalaMotionTransform(
    mode: MandalaMotionMode,
    phase: Float
): MandalaMotionTransform = when (mode) {
    MandalaMotionMode.ROTATE -> MandalaMotionTransform(
        rotationDegrees = Math.toDegrees(phase.toDouble()).toFloat()
    )
    MandalaMotionMode.BOUNCE -> MandalaMotionTransform(
        centerOffset = Offset(0f, sin(phase) * 12f)
    )
    MandalaMotionMode.FLY -> MandalaMotionTransform(
        centerOffset = Offset(
            x = cos(phase * 0.55f) * 16f,
            y = sin(phase * 0.80f) * 10f
        )
    )
    MandalaMotionMode.PULSE -> MandalaMotionTransform(
        scale = 1f + sin(phase) * 0.06f
    )
    MandalaMotionMode.ORBIT -> MandalaMotionTransform(
        centerOffset = Offset(
            x = cos(phase * 0.65f) * 13f,
            y = sin(phase * 0.65f) * 13f
        )
    )
}
