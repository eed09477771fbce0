/*
 * Lists the five kinds of motion a mandala can be animated with.
 */
package ru.zalsarel.dragonvpn.designsystem

enum class MandalaMotionMode {
    ROTATE,
    BOUNCE,
    FLY,
    PULSE,
    ORBIT
}
