/*
 * Private helper that refreshes the repository's servers with forceNetwork true.
 */
package ru.zalsarel.dragonvpn.desktop

import ru.zalsarel.dragonvpn.data.ServersRepositoryImpl

private suspend fun forceRefreshServersCopy(serversRepository: ServersRepositoryImpl) {
    serversRepository.refreshServers(forceNetwork = true)
}
