/*
 * Saves VPN feature settings by passing them unchanged to the storage's save call.
 */
package ru.zalsarel.dragonvpn.screens

import ru.zalsarel.dragonvpn.core.vpn.VpnFeatureSettings
import ru.zalsarel.dragonvpn.core.vpn.VpnFeatureSettingsStorage

internal suspend fun saveVpnFeatureSettings(
    featureSettingsStorage: VpnFeatureSettingsStorage,
    settings: VpnFeatureSettings
) {
    featureSettingsStorage.save(settings)
}
