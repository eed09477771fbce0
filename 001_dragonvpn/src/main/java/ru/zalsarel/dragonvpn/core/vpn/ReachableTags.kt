/*
 * Probes every candidate at the same time on the IO dispatcher and returns the tags that
 * isOutboundReachable accepts; duplicate tags collapse and an empty list gives an empty set.
 */
package ru.zalsarel.dragonvpn.core.vpn

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun VpnService.reachableTags(
    candidates: List<SingboxConfigBuilder.OutboundCandidate>,
): Set<String> = coroutineScope {
    candidates.map { candidate ->
        async(Dispatchers.IO) {
            candidate.tag.takeIf { isOutboundReachable(candidate) }
        }
    }.awaitAll().filterNotNull().toSet()
}
