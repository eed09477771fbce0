/*
 * Lists VPN servers and selects one by id, returning the chosen server.
 */
package ru.zalsarel.dragonvpn.domain.repositories

import ru.zalsarel.dragonvpn.domain.models.VpnServer

interface ServersRepository {
    suspend fun servers(): Result<List<VpnServer>>

    suspend fun selectServer(serverId: Long): Result<VpnServer>
}
