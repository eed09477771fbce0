/*
 * Checks the pure helpers of ClientEndpoints and ClientAuthPolicy: building paths with
 * percent-escaped segments, and trimming subscription keys.
 */
package ru.zalsarel.dragonvpn.client

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ClientEndpointsTest {
    @Test
    fun pathSegmentsAreEscaped() {
        assertEquals("/v1/club/me/achievements/a%2Fb%3Fc/claim", ClientEndpoints.clubAchievement("a/b?c"))
        // The unreserved ~ _ . - pass through, é is escaped as its UTF-8 bytes, and a space
        // becomes %20 rather than +.
        assertEquals("/v1/liveops/inbox/%C3%A9%20x~_.-/read", ClientEndpoints.liveOpsRead("é x~_.-"))
        assertEquals("/v1/support/tickets/7/messages", ClientEndpoints.supportMessages(7))
    }

    @Test
    fun blankSubscriptionKeyIsRefused() {
        assertNull(ClientAuthPolicy.normalizeSubscriptionKey("  \t "))
        assertEquals("KEY-1", ClientAuthPolicy.normalizeSubscriptionKey("  KEY-1 "))
    }
}
