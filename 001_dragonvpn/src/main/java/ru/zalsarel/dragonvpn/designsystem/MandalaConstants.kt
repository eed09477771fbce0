package ru.zalsarel.dragonvpn.designsystem

object MandalaConstants {
    // Performance tuning
    const val TARGET_FPS = 30
    /**
     * One frame at TARGET_FPS: 1,000,000,000 / 30 ≈ 33,333,333 ns.
     */
    val TARGET_FRAME_TIME_NANOS = 33_333_333L
    /**
     * Twenty full turns.
     */
    val PHASE_CYCLE_RADIANS = 125.66371f // 20 * 2 * PI

    // Speed range
    const val MIN_SPEED = 0.3f
    const val MAX_SPEED = 5.0f
    const val DEFAULT_SPEED = 3.0f
    const val SPEED_SLIDER_STEPS = 14

    // Ping cache TTL (5 minutes in milliseconds)
    const val PING_CACHE_VALIDITY_MS = 300_000L

    // Jellyfish geometry
    const val JELLYFISH_PEAKS = 6
    /**
     * 14 rings × 32 dots = 448 jellyfish dots.
     */
    const val JELLYFISH_RINGS = 14
    const val JELLYFISH_DOTS_PER_RING = 32

    // Figure dot counts
    const val CIRCLE_RINGS = 8
    const val CIRCLE_DOTS_PER_RING = 24

    const val TRIANGLE_DOTS_PER_EDGE = 16

    const val SQUARE_DOTS_PER_EDGE = 12

    const val SPIRAL_TURNS = 5
    const val SPIRAL_POINTS_PER_TURN = 40
}
