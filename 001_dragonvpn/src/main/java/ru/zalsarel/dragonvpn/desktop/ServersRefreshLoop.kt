/*
 * Refreshes the server list once right away, then every 90 seconds until the calling coroutine
 * scope is cancelled.
 */
package ru.zalsarel.dragonvpn.desktop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import ru.zalsarel.dragonvpn.data.ServersRepositoryImpl

internal suspend fun CoroutineScope.refreshServersLoop(
    serversRepository: ServersRepositoryImpl
) {
    // Only this first call passes true; every later refresh passes false.
    serversRepository.refreshServers(true)
    while (isActive) {
        // delay is cancellable, so cancellation also ends the wait.
        delay(90_000)
        serversRepository.refreshServers(false)
    }
}
