/*
 * Builds the ClientMetadata for the Windows desktop client from several sources: an installation
 * ID from the store, OS name and version properties, the COMPUTERNAME variable and a numeric code
 * derived from the version name.
 */
package ru.zalsarel.dragonvpn.core.network

import ru.zalsarel.dragonvpn.client.ClientMetadata

object DesktopClientMetadata {
    private val capabilities: Set<String> = setOf(
        "club",
        "liveops",
        "support",
        "vpn",
    )

    /**
     * The default store may create and write a new ID file the first time this is called.
     */
    fun create(
        installationIdStore: DesktopInstallationIdStore = DesktopInstallationIdStore(),
        versionName: String,
    ): ClientMetadata = ClientMetadata(
        platform = "windows",
        versionName = versionName,
        versionCode = versionCode(versionName),
        installationId = installationIdStore.getOrCreate(),
        osVersion = "${System.getProperty("os.name")} ${System.getProperty("os.version")}",
        deviceLabel = System.getenv("COMPUTERNAME")?.takeIf { it.isNotBlank() } ?: "Windows PC",
        artifactType = "stable",
        capabilities = capabilities,
    )

    // Joins the digits of the dot-separated parts before any '-' suffix; falls back to 1.
    internal fun versionCode(versionName: String): Int {
        // For example, "1.2.10-beta" becomes 1210. A name with no digits, "0.0", or digits too
        // large for an Int all give 1.
        return versionName.substringBefore('-')
            .split('.')
            .map { component -> component.filter { it.isDigit() } }
            .filter { it.isNotEmpty() }
            .joinToString("")
            .toIntOrNull()
            ?.takeIf { it > 0 }
            ?: 1
    }
}
