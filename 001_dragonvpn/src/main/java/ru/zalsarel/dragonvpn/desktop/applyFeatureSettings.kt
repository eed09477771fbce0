/*
 * Reads the VpnService held in the reference, throws UninitializedPropertyAccessException while it
 * is still null, and otherwise returns the Result of its applyUpdatedFeatureSettings call.
 */
package ru.zalsarel.dragonvpn.desktop

import kotlin.jvm.internal.Ref
import ru.zalsarel.dragonvpn.core.vpn.VpnFeatureSettings
import ru.zalsarel.dragonvpn.core.vpn.VpnService

internal suspend fun applyFeatureSettings(vpnService: Ref.ObjectRef<VpnService>, settings: VpnFeatureSettings): Result<Boolean> {
    // vpnService is a captured lateinit property
    val service = vpnService.element
        ?: throw UninitializedPropertyAccessException("lateinit property vpnService has not been initialized")
    return service.applyUpdatedFeatureSettings()
}
