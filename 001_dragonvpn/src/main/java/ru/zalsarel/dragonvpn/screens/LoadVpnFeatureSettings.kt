/*
 * Loads the VPN feature settings by delegating to the given storage and returning its result.
 */
package ru.zalsarel.dragonvpn.screens

import ru.zalsarel.dragonvpn.core.vpn.VpnFeatureSettings
import ru.zalsarel.dragonvpn.core.vpn.VpnFeatureSettingsStorage

internal suspend fun loadVpnFeatureSettings(
    featureSettingsStorage: VpnFeatureSettingsStorage
): VpnFeatureSettings = featureSettingsStorage.load()
