/*
 * Wraps a replaceable selection function, by default WindowsGatewayUpstreamSelector.select, so
 * callers can inject another in tests.
 */
package ru.zalsarel.dragonvpn.core.vpn

import kotlin.Result

class WindowsGatewayUpstreamSelectorFacade(
    private val selector: (GatewayUpstreamKind) -> Result<GatewayUpstreamCandidate> =
        WindowsGatewayUpstreamSelector::select,
) {
    fun select(preference: GatewayUpstreamKind): Result<GatewayUpstreamCandidate> = selector(preference)
}
