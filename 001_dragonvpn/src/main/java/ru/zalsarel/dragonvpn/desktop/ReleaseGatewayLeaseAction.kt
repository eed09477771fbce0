/*
 * Suspend action that asks the API to release the lease with the given id and returns the API's
 * response.
 */
package ru.zalsarel.dragonvpn.desktop

import ru.zalsarel.dragonvpn.core.network.DragonApiImpl
import ru.zalsarel.dragonvpn.core.network.HomeGatewayLeaseResponse

class ReleaseGatewayLeaseAction(
    private val api: DragonApiImpl
) {
    suspend operator fun invoke(leaseId: String): HomeGatewayLeaseResponse = api.releaseHomeGateway(leaseId)
}
