/*
 * Carries the fields of a VLESS connection link, with the optional settings nullable.
 */
package ru.zalsarel.dragonvpn.core.vpn

data class VlessLink(
    val uuid: String,
    val host: String,
    val port: Int,
    val security: String,
    val transport: String,
    val flow: String?,
    val sni: String?,
    val fingerprint: String?,
    val publicKey: String?,
    val shortId: String?,
    val spiderX: String?,
    val path: String?,
    val wsHost: String?,
    val serviceName: String?,
) {
    /**
     * Builds e.g. "h:443 ws/tls" from host, port, transport and security, leaving out uuid and
     * keys.
     */
    fun safeSummary(): String = "$host:$port $transport/$security"
}
