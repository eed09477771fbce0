package ru.zalsarel.dragonvpn.desktop

import ru.zalsarel.dragonvpn.data.ServersRepositoryImpl

private suspend fun forceRefreshServers(serversRepository: ServersRepositoryImpl) {
    // Always forces the refresh, unlike selectServerAndRecord, which passes false.
    serversRepository.refreshServers(forceRefresh = true)
}
