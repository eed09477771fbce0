/*
 * Builds the ClientMetadata for a Windows desktop client. Platform, release channel and
 * capabilities are fixed values. Device details come from JVM system properties and the
 * COMPUTERNAME variable, and the installation id comes from the store's getOrCreate. The version
 * name is sent as is and also turned into a numeric build by versionCode.
 */
package ru.zalsarel.dragonvpn.core.network

import ru.zalsarel.dragonvpn.client.ClientMetadata

object DesktopClientMetadata {
    private val capabilities = setOf(
        "club",
        "liveops",
        "support",
        "vpn",
    )

    fun create(
        installationIdStore: DesktopInstallationIdStore = DesktopInstallationIdStore(),
        versionName: String,
    ): ClientMetadata {
        return ClientMetadata(
            platform = "windows",
            appVersion = versionName,
            appBuild = versionCode(versionName),
            installationId = installationIdStore.getOrCreate(),
            deviceModel = System.getProperty("os.name") + " " + System.getProperty("os.version"),
            deviceName = System.getenv("COMPUTERNAME")?.takeIf { it.isNotBlank() } ?: "Windows PC",
            releaseChannel = "stable",
            capabilities = capabilities,
        )
    }

    internal fun versionCode(versionName: String): Int {
        // Any suffix after the first hyphen is ignored, so "1.2.3-beta" becomes "1.2.3".
        val baseVersion = versionName.substringBefore('-')
        // Segments that don't parse are dropped, so later numbers shift left.
        val parts = baseVersion.split('.').mapNotNull(String::toIntOrNull)
        val major = parts.getOrElse(0) { return 1 }
        val minor = parts.getOrElse(1) { 0 }
        val patch = parts.getOrElse(2) { 0 }
        // For example, "1.2.3" gives 100+20+3 = 123. A total that isn't positive falls back to 1.
        return (major * 100 + minor * 10 + patch).takeIf { it > 0 } ?: 1
    }
}
