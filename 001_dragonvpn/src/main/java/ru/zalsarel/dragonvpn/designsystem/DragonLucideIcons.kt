/*
 * Defines a fixed set of line icons as Compose vector images, each built on a 24 by 24 grid. Each
 * public property runs its builder lazily on first read and keeps the resulting ImageVector. The
 * builder passes its drawing block through icon, which sizes the image. Inside that block,
 * strokePath and fillPath each turn one PathBuilder block into a path that is added to the icon.
 * The helpers are private, so the properties are the only way to get the icons.
 */
package ru.zalsarel.dragonvpn.designsystem

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

/**
 * Icons are read-only values with no shared mutable state, so callers can read any property from
 * any thread.
 */
object DragonLucideIcons {
    /**
     * With PUBLICATION mode, several threads may run a builder at the same time on first access,
     * but only the first finished result is kept. The builders have no side effects, so a
     * duplicate run is harmless. As an example of a corner, arcToRelative(2f, 2f, 0f, false, true,
     * 2f, 2f) starting at (6,11) ends at (8,13), a quarter circle of radius 2.
     */
    val headset: ImageVector by lazy(LazyThreadSafetyMode.PUBLICATION) { icon("Headset") {
        strokePath { moveTo(3f, 11f); horizontalLineTo(6f); arcToRelative(2f, 2f, 0f, false, true, 2f, 2f); verticalLineTo(16f); arcToRelative(2f, 2f, 0f, false, true, -2f, 2f); horizontalLineTo(5f); arcToRelative(2f, 2f, 0f, false, true, -2f, -2f); verticalLineTo(11f); close() }
        // The arc's endpoints (3,11) and (21,11) are 18 apart, equal to the diameter, so it is a
        // half circle centred at (12,11). The sweep flag set to true carries it over the top
        // through (12,2).
        strokePath { moveTo(3f, 11f); arcToRelative(9f, 9f, 0f, true, true, 18f, 0f) }
        strokePath { moveTo(21f, 11f); verticalLineTo(16f); arcToRelative(2f, 2f, 0f, false, true, -2f, 2f); horizontalLineTo(18f); arcToRelative(2f, 2f, 0f, false, true, -2f, -2f); verticalLineTo(13f); arcToRelative(2f, 2f, 0f, false, true, 2f, -2f); horizontalLineTo(21f) }
        strokePath { moveTo(21f, 16f); verticalLineTo(18f); arcToRelative(4f, 4f, 0f, false, true, -4f, 4f); horizontalLineTo(12f) }
    } }

    val bell: ImageVector by lazy(LazyThreadSafetyMode.PUBLICATION) { icon("Bell") {
        strokePath { moveTo(10.268f, 21f); arcToRelative(2f, 2f, 0f, false, false, 3.464f, 0f) }
        // This block mixes absolute arcTo and relative arcToRelative calls. Each relative arc's
        // offset is measured from the current point left by the previous command.
        strokePath { moveTo(3.262f, 15.326f); arcTo(1f, 1f, 0f, false, false, 4f, 17f); horizontalLineTo(20f); arcToRelative(1f, 1f, 0f, false, false, 0.74f, -1.673f); curveTo(19.41f, 13.956f, 18f, 12.499f, 18f, 8f); arcTo(6f, 6f, 0f, false, false, 6f, 8f); curveTo(6f, 12.499f, 4.589f, 13.956f, 3.262f, 15.326f) }
    } }

    val home: ImageVector by lazy(LazyThreadSafetyMode.PUBLICATION) { icon("Home") {
        strokePath { moveTo(15f, 21f); verticalLineTo(13f); arcTo(1f, 1f, 0f, false, false, 14f, 12f); horizontalLineTo(10f); arcTo(1f, 1f, 0f, false, false, 9f, 13f); verticalLineTo(21f) }
        // The roof and walls form one closed outline, and the door is a separate open path drawn
        // on top of it.
        strokePath { moveTo(3f, 10f); arcTo(2f, 2f, 0f, false, true, 3.709f, 8.472f); lineTo(10.709f, 2.472f); arcTo(2f, 2f, 0f, false, true, 13.291f, 2.472f); lineTo(20.291f, 8.472f); arcTo(2f, 2f, 0f, false, true, 21f, 10f); verticalLineTo(19f); arcTo(2f, 2f, 0f, false, true, 19f, 21f); horizontalLineTo(5f); arcTo(2f, 2f, 0f, false, true, 3f, 19f); verticalLineTo(10f); close() }
    } }

    val keyRound: ImageVector by lazy(LazyThreadSafetyMode.PUBLICATION) { icon("KeyRound") {
        // The large relative arc of radius 6.5 goes from (13.4,14.6) to (9.4,10.6) the long way
        // round, which draws the round head of the key.
        strokePath { moveTo(2.586f, 17.414f); arcTo(2f, 2f, 0f, false, false, 2f, 18.828f); verticalLineTo(21f); arcTo(1f, 1f, 0f, false, false, 3f, 22f); horizontalLineTo(6f); arcTo(1f, 1f, 0f, false, false, 7f, 21f); verticalLineTo(20f); arcTo(1f, 1f, 0f, false, true, 8f, 19f); horizontalLineTo(9f); arcTo(1f, 1f, 0f, false, false, 10f, 18f); verticalLineTo(17f); arcTo(1f, 1f, 0f, false, true, 11f, 16f); horizontalLineTo(11.172f); arcTo(2f, 2f, 0f, false, false, 12.586f, 15.414f); lineTo(13.4f, 14.6f); arcToRelative(6.5f, 6.5f, 0f, true, false, -4f, -4f); lineTo(2.586f, 17.414f); close() }
        // Two half arcs of radius 0.5 go down from (16.5,7) to (16.5,8) and back again. Filled
        // with no stroke, they give a dot one unit wide.
        fillPath { moveTo(16.5f, 7f); arcToRelative(0.5f, 0.5f, 0f, true, true, 0f, 1f); arcToRelative(0.5f, 0.5f, 0f, true, true, 0f, -1f); close() }
    } }

    val creditCard: ImageVector by lazy(LazyThreadSafetyMode.PUBLICATION) { icon("CreditCard") {
        // This is a rectangle from (2,5) to (22,19) with corners of radius 2, and the path below
        // adds a stripe across it at y=10.
        strokePath { moveTo(4f, 5f); horizontalLineTo(20f); arcTo(2f, 2f, 0f, false, true, 22f, 7f); verticalLineTo(17f); arcTo(2f, 2f, 0f, false, true, 20f, 19f); horizontalLineTo(4f); arcTo(2f, 2f, 0f, false, true, 2f, 17f); verticalLineTo(7f); arcTo(2f, 2f, 0f, false, true, 4f, 5f); close() }
        strokePath { moveTo(2f, 10f); horizontalLineTo(22f) }
    } }

    val trophy: ImageVector by lazy(LazyThreadSafetyMode.PUBLICATION) { icon("Trophy") {
        strokePath { moveTo(10f, 14.66f); verticalLineTo(16.286f); arcTo(2f, 2f, 0f, false, true, 9.024f, 17.982f); arcTo(5f, 5f, 0f, false, false, 7f, 21.978f) }
        strokePath { moveTo(14f, 14.66f); verticalLineTo(16.286f); arcTo(2f, 2f, 0f, false, false, 14.976f, 17.982f); arcTo(5f, 5f, 0f, false, true, 17f, 21.978f) }
        strokePath { moveTo(18f, 9f); horizontalLineTo(19.5f); arcTo(1f, 1f, 0f, false, false, 19.5f, 4f); horizontalLineTo(18f) }
        strokePath { moveTo(4f, 22f); horizontalLineTo(20f) }
        // The cup's body is closed back to (6,9). The two open paths around it draw the handles
        // that stick out to x=4.5 and x=19.5.
        strokePath { moveTo(6f, 9f); arcTo(6f, 6f, 0f, false, false, 18f, 9f); verticalLineTo(3f); arcTo(1f, 1f, 0f, false, false, 17f, 2f); horizontalLineTo(7f); arcTo(1f, 1f, 0f, false, false, 6f, 3f); verticalLineTo(9f); close() }
        strokePath { moveTo(6f, 9f); horizontalLineTo(4.5f); arcTo(1f, 1f, 0f, false, true, 4.5f, 4f); horizontalLineTo(6f) }
    } }

    val crown: ImageVector by lazy(LazyThreadSafetyMode.PUBLICATION) { icon("Crown") {
        // The closed zigzag ends at (4,19), and the next path draws the base line over the bottom
        // edge again.
        strokePath { moveTo(2f, 4f); lineTo(6f, 8f); lineTo(12f, 3f); lineTo(18f, 8f); lineTo(22f, 4f); lineTo(20f, 19f); horizontalLineTo(4f); close() }
        strokePath { moveTo(4f, 19f); horizontalLineTo(20f) }
    } }

    val user: ImageVector by lazy(LazyThreadSafetyMode.PUBLICATION) { icon("User") {
        strokePath { moveTo(19f, 21f); verticalLineTo(19f); arcTo(4f, 4f, 0f, false, false, 15f, 15f); horizontalLineTo(9f); arcTo(4f, 4f, 0f, false, false, 5f, 19f); verticalLineTo(21f) }
        // An arc whose start and end points are the same draws nothing. So the head circle,
        // centred at (12,7) with radius 4, is split into two half arcs: (16,7) to (8,7) and back.
        strokePath { moveTo(16f, 7f); arcTo(4f, 4f, 0f, true, true, 8f, 7f); arcTo(4f, 4f, 0f, true, true, 16f, 7f); close() }
    } }

    val power: ImageVector by lazy(LazyThreadSafetyMode.PUBLICATION) { icon("Power") {
        strokePath { moveTo(12f, 2f); verticalLineTo(12f) }
        // The large arc of radius 9 runs from (18.4,6.6) to about (5.63,6.64). This leaves a gap
        // at the top for the vertical stroke drawn above it.
        strokePath { moveTo(18.4f, 6.6f); arcToRelative(9f, 9f, 0f, true, true, -12.77f, 0.04f) }
    } }

    val arrowUp: ImageVector by lazy(LazyThreadSafetyMode.PUBLICATION) { icon("ArrowUp") {
        // The arrowhead is drawn first and the shaft second. arrowDown below uses the reverse
        // order, but both orders look the same.
        strokePath { moveTo(5f, 12f); lineTo(12f, 5f); lineTo(19f, 12f) }
        strokePath { moveTo(12f, 19f); verticalLineTo(5f) }
    } }

    val arrowDown: ImageVector by lazy(LazyThreadSafetyMode.PUBLICATION) { icon("ArrowDown") {
        strokePath { moveTo(12f, 5f); verticalLineTo(19f) }
        strokePath { moveTo(19f, 12f); lineTo(12f, 19f); lineTo(5f, 12f) }
    } }

    val chevronRight: ImageVector by lazy(LazyThreadSafetyMode.PUBLICATION) { icon("ChevronRight") {
        // The chevron is an open two-segment path with its point at (15,12), and the round joins
        // soften that point.
        strokePath { moveTo(9f, 18f); lineTo(15f, 12f); lineTo(9f, 6f) }
    } }

    val clock: ImageVector by lazy(LazyThreadSafetyMode.PUBLICATION) { icon("Clock") {
        strokePath { moveTo(12f, 6f); verticalLineTo(12f); lineTo(16f, 14f) }
        // The face is a circle of radius 10 centred at (12,12), drawn as two large arcs between
        // (22,12) and (2,12).
        strokePath { moveTo(22f, 12f); arcTo(10f, 10f, 0f, true, true, 2f, 12f); arcTo(10f, 10f, 0f, true, true, 22f, 12f); close() }
    } }

    val settings: ImageVector by lazy(LazyThreadSafetyMode.PUBLICATION) { icon("Settings") {
        // The gear outline starts at the top tooth at (12.22,2) and mostly uses relative commands.
        // Each tooth is a repeated run of small arcs and lines, and the path ends back at its
        // start through the final arcTo and close.
        strokePath { moveTo(12.22f, 2f); horizontalLineTo(11.78f); arcToRelative(2f, 2f, 0f, false, false, -2f, 2f); verticalLineToRelative(0.18f); arcToRelative(2f, 2f, 0f, false, true, -1f, 1.73f); lineToRelative(-0.43f, 0.25f); arcToRelative(2f, 2f, 0f, false, true, -2f, 0f); lineToRelative(-0.15f, -0.08f); arcToRelative(2f, 2f, 0f, false, false, -2.73f, 0.73f); lineToRelative(-0.22f, 0.38f); arcToRelative(2f, 2f, 0f, false, false, 0.73f, 2.73f); lineToRelative(0.15f, 0.1f); arcToRelative(2f, 2f, 0f, false, true, 1f, 1.72f); verticalLineToRelative(0.51f); arcToRelative(2f, 2f, 0f, false, true, -1f, 1.74f); lineToRelative(-0.15f, 0.09f); arcToRelative(2f, 2f, 0f, false, false, -0.73f, 2.73f); lineToRelative(0.22f, 0.38f); arcToRelative(2f, 2f, 0f, false, false, 2.73f, 0.73f); lineToRelative(0.15f, -0.08f); arcToRelative(2f, 2f, 0f, false, true, 2f, 0f); lineToRelative(0.43f, 0.25f); arcToRelative(2f, 2f, 0f, false, true, 1f, 1.73f); verticalLineTo(20f); arcTo(2f, 2f, 0f, false, false, 11.78f, 22f); horizontalLineTo(12.22f); arcToRelative(2f, 2f, 0f, false, false, 2f, -2f); verticalLineToRelative(-0.18f); arcToRelative(2f, 2f, 0f, false, true, 1f, -1.73f); lineToRelative(0.43f, -0.25f); arcToRelative(2f, 2f, 0f, false, true, 2f, 0f); lineToRelative(0.15f, 0.08f); arcToRelative(2f, 2f, 0f, false, false, 2.73f, -0.73f); lineToRelative(0.22f, -0.39f); arcToRelative(2f, 2f, 0f, false, false, -0.73f, -2.73f); lineToRelative(-0.15f, -0.08f); arcToRelative(2f, 2f, 0f, false, true, -1f, -1.74f); verticalLineToRelative(-0.5f); arcToRelative(2f, 2f, 0f, false, true, 1f, -1.74f); lineToRelative(0.15f, -0.09f); arcToRelative(2f, 2f, 0f, false, false, 0.73f, -2.73f); lineToRelative(-0.22f, -0.38f); arcToRelative(2f, 2f, 0f, false, false, -2.73f, -0.73f); lineToRelative(-0.15f, 0.08f); arcToRelative(2f, 2f, 0f, false, true, -2f, 0f); lineToRelative(-0.43f, -0.25f); arcToRelative(2f, 2f, 0f, false, true, -1f, -1.73f); verticalLineTo(4f); arcTo(2f, 2f, 0f, false, false, 12.22f, 2f); close() }
        // The centre hole is a circle of radius 3 around (12,12). It goes from (12,15) up by 6 to
        // (12,9) and back.
        strokePath { moveTo(12f, 15f); arcToRelative(3f, 3f, 0f, true, true, 0f, -6f); arcToRelative(3f, 3f, 0f, true, true, 0f, 6f); close() }
    } }

    val tunnel: ImageVector by lazy(LazyThreadSafetyMode.PUBLICATION) { icon("Tunnel") {
        // The three nested arches have radii 8, 5 and 2. Each one is two quarter arcs meeting at
        // x=12, and every arch ends at y=20.
        strokePath { moveTo(4f, 20f); verticalLineTo(14f); arcTo(8f, 8f, 0f, false, true, 12f, 6f); arcTo(8f, 8f, 0f, false, true, 20f, 14f); verticalLineTo(20f) }
        strokePath { moveTo(7f, 20f); verticalLineTo(14.5f); arcTo(5f, 5f, 0f, false, true, 12f, 9.5f); arcTo(5f, 5f, 0f, false, true, 17f, 14.5f); verticalLineTo(20f) }
        strokePath { moveTo(10f, 20f); verticalLineTo(15.5f); arcTo(2f, 2f, 0f, false, true, 12f, 13.5f); arcTo(2f, 2f, 0f, false, true, 14f, 15.5f); verticalLineTo(20f) }
    } }

    /**
     * The default size and the viewport are both 24. At the default size one path unit therefore
     * equals 1dp. Shown at 48dp, each unit becomes 2dp and a stroke of width 2 becomes 4dp wide.
     */
    private fun icon(name: String, paths: ImageVector.Builder.() -> Unit): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).apply(paths).build()

    // Outlined path: black 2px stroke with round caps and joins, no fill.
    private fun ImageVector.Builder.strokePath(pathBuilder: PathBuilder.() -> Unit) {
        // Each call builds its own PathBuilder, so one path's commands never leak into the next.
        // The stroke width is in viewport units, so it scales with the icon.
        addPath(
            pathData = PathBuilder().apply(pathBuilder).nodes,
            fill = null,
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 2f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        )
    }

    // Solid black path without stroke.
    private fun ImageVector.Builder.fillPath(pathBuilder: PathBuilder.() -> Unit) {
        // A stroke width of 0 and no stroke brush mean only the fill shows.
        addPath(pathData = PathBuilder().apply(pathBuilder).nodes, fill = SolidColor(Color.Black), strokeLineWidth = 0f)
    }
}
