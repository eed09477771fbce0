/*
 * Gives VPN access refreshing its own suspend entry point that delegates everything to refresh,
 * passing the loading flag, API client and the Compose states for account, error, link,
 * instructions and egress diagnostics.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.runtime.MutableState
import ru.zalsarel.dragonvpn.core.network.DragonApi
import ru.zalsarel.dragonvpn.core.network.InstructionsResponse
import ru.zalsarel.dragonvpn.core.network.LinkResponse
import ru.zalsarel.dragonvpn.core.network.VpnDto
import ru.zalsarel.dragonvpn.core.network.VpnEgressDiagnosticsResponse

/**
 * Arguments are passed through unchanged and in the same order, so refresh alone decides what each
 * state receives.
 */
internal suspend fun refreshVpnAccess(
    loading: MutableState<Boolean>,
    api: DragonApi,
    account: MutableState<VpnDto?>,
    error: MutableState<String?>,
    link: MutableState<LinkResponse?>,
    instructions: MutableState<InstructionsResponse?>,
    egress: MutableState<VpnEgressDiagnosticsResponse?>,
) = refresh(loading, api, account, error, link, instructions, egress)
