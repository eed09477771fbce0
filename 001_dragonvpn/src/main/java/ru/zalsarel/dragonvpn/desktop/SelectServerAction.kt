/*
 * Suspend action that selects a server by id through the repository and returns the repository's
 * Result wrapping that server.
 */
package ru.zalsarel.dragonvpn.desktop

import ru.zalsarel.dragonvpn.data.ServersRepositoryImpl
import ru.zalsarel.dragonvpn.domain.models.VpnServer

class SelectServerAction(
    private val serversRepository: ServersRepositoryImpl
) {
    suspend operator fun invoke(serverId: Long): Result<VpnServer> = serversRepository.selectServer(serverId)
}
