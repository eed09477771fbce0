/*
 * Converts client metadata into request headers named by ClientHeaders, leaving out any header
 * whose value is blank.
 */
package ru.zalsarel.dragonvpn.client

/**
 * Trims the value and adds it only if something remains, so null and whitespace-only values are
 * skipped.
 */
internal fun MutableMap<String, String>.putIfNotBlank(key: String, value: String?) {
    val normalized = value?.trim().orEmpty()
    if (normalized.isNotEmpty()) put(key, normalized)
}

data class ClientMetadata(
    val platform: String,
    val appVersion: String,
    val appBuild: Int,
    val installationId: String,
    val deviceModel: String,
    val deviceName: String,
    val releaseChannel: String,
    val capabilities: Set<String>,
) {
    fun asHeaders(): Map<String, String> = buildMap {
        putIfNotBlank(ClientHeaders.PLATFORM, platform)
        putIfNotBlank(ClientHeaders.VERSION_NAME, appVersion)
        putIfNotBlank(ClientHeaders.VERSION_CODE, appBuild.toString())
        putIfNotBlank(ClientHeaders.INSTALLATION_ID, installationId)
        putIfNotBlank(ClientHeaders.DEVICE_MODEL, deviceModel)
        putIfNotBlank(ClientHeaders.INSTALL_SOURCE, releaseChannel)
        // Capabilities are sorted before joining, so {"vpn","club"} becomes "club,vpn", and an
        // empty set adds no header.
        putIfNotBlank(ClientHeaders.CAPABILITIES, capabilities.sorted().joinToString(","))
    }
}
