/*
 * Suspend action that calls the API's home-gateway claim and returns its lease response.
 */
package ru.zalsarel.dragonvpn.desktop

import ru.zalsarel.dragonvpn.core.network.DragonApiImpl
import ru.zalsarel.dragonvpn.core.network.HomeGatewayLeaseResponse

class ClaimGatewayLeaseAction(
    private val api: DragonApiImpl
) {
    suspend operator fun invoke(): HomeGatewayLeaseResponse = api.claimHomeGateway()
}
