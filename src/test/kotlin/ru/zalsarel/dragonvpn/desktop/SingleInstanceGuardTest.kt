package ru.zalsarel.dragonvpn.desktop

import kotlin.test.Test
import kotlin.test.assertNotNull
import kotlin.test.assertNull

/** The start's single-instance lock: a second start is refused while the first holds it. */
class SingleInstanceGuardTest {
    @Test
    fun secondAcquireIsRefusedUntilTheFirstGuardCloses() {
        val first = assertNotNull(SingleInstanceGuard.acquireOrNull())
        assertNull(SingleInstanceGuard.acquireOrNull())
        first.close()
        assertNotNull(SingleInstanceGuard.acquireOrNull()).close()
    }
}
