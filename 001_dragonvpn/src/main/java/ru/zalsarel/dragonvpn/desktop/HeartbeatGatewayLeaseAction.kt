/*
 * Suspend action that sends a heartbeat for the given lease id through the API and returns the
 * API's lease response.
 */
package ru.zalsarel.dragonvpn.desktop

import ru.zalsarel.dragonvpn.core.network.DragonApiImpl
import ru.zalsarel.dragonvpn.core.network.HomeGatewayLeaseResponse

class HeartbeatGatewayLeaseAction(
    private val api: DragonApiImpl
) {
    suspend operator fun invoke(leaseId: String): HomeGatewayLeaseResponse = api.heartbeatHomeGateway(leaseId)
}
