/*
 * Loads the stored VPN feature settings by passing the call straight to the given storage.
 */
package ru.zalsarel.dragonvpn.screens

import ru.zalsarel.dragonvpn.core.vpn.VpnFeatureSettings
import ru.zalsarel.dragonvpn.core.vpn.VpnFeatureSettingsStorage

internal suspend fun loadTunnelSettings(featureSettingsStorage: VpnFeatureSettingsStorage): VpnFeatureSettings =
    featureSettingsStorage.load()
