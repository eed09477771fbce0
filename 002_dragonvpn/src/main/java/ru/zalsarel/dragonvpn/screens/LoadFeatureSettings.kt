/*
 * Loads VPN feature settings by delegating straight to the given storage, with no caching or
 * fallback.
 */
package ru.zalsarel.dragonvpn.screens

import ru.zalsarel.dragonvpn.core.vpn.VpnFeatureSettings
import ru.zalsarel.dragonvpn.core.vpn.VpnFeatureSettingsStorage

internal fun loadFeatureSettings(
    featureSettingsStorage: VpnFeatureSettingsStorage
): VpnFeatureSettings = featureSettingsStorage.load()
