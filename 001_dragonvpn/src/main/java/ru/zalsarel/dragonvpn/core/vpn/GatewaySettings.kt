/*
 * Holds gateway settings with their defaults, gives a copy with the Wi-Fi password masked, and
 * checks SSID, password and subnet input. The check returns the first broken rule as a failed
 * Result instead of throwing.
 */
package ru.zalsarel.dragonvpn.core.vpn

data class GatewaySettings(
    val enabled: Boolean = false,
    val ssid: String = DEFAULT_SSID,
    val wifiPassword: String? = null,
    val preferredUpstream: GatewayUpstreamKind = GatewayUpstreamKind.Automatic,
    val downstreamMode: GatewayDownstreamMode = GatewayDownstreamMode.MobileHotspot,
    val failClosed: Boolean = true,
    val subnet: String = DEFAULT_SUBNET,
    val configured: Boolean = false,
) {
    /**
     * A set password becomes the marker and a null one stays null, so the copy still shows whether
     * a password was set.
     */
    fun redacted(): GatewaySettings = copy(
        wifiPassword = wifiPassword?.let { REDACTED }
    )

    companion object {
        const val DEFAULT_SSID = "Example Home"
        const val DEFAULT_SUBNET = "192.168.137.0/24"
        private const val REDACTED = "[REDACTED]"

        // The SSID limit counts UTF-16 chars, not bytes.
        fun validate(ssid: String, wifiPassword: String, subnet: String): Result<Unit> = runCatching {
            require(ssid.isNotBlank() && ssid.length <= 32) { "SSID must contain 1 to 32 characters." }
            require(wifiPassword.length in 8..63) { "Wi-Fi password must contain 8 to 63 characters." }
            val address = subnet.substringBefore('/')
            // Without a slash the whole string is the address. A non-numeric part makes toInt
            // throw, and runCatching turns that into a failure.
            val octets = address.split('.').map(String::toInt)
            require(octets.size == 4 && octets.all { it in 0..255 } && subnet.substringAfter('/', "") == "24") {
                "Subnet must be a valid /24 IPv4 network."
            }
            // Only 192.168.x.0/24 is accepted, with x other than 0 and 1.
            require(octets[0] == 192 && octets[1] == 168 && octets[2] !in setOf(0, 1) && octets[3] == 0) {
                "Subnet conflicts with the reserved local network."
            }
        }
    }
}
