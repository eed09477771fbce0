package ru.zalsarel.dragonvpn.core.vpn

import java.util.concurrent.atomic.AtomicInteger

/**
 * Gives out atomic, increasing ids starting at 1.
 */
internal object WindowsAgentClientThreadIds {
    private val nextId = AtomicInteger()

    fun next(): Int = nextId.incrementAndGet()
}
