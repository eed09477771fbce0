/*
 * Writes VPN feature settings through the given storage; it does no threading itself, so callers
 * choose the dispatcher.
 */
package ru.zalsarel.dragonvpn.screens

import ru.zalsarel.dragonvpn.core.vpn.VpnFeatureSettings
import ru.zalsarel.dragonvpn.core.vpn.VpnFeatureSettingsStorage

internal fun saveFeatureSettings(
    featureSettingsStorage: VpnFeatureSettingsStorage,
    settings: VpnFeatureSettings
) {
    featureSettingsStorage.save(settings)
}
