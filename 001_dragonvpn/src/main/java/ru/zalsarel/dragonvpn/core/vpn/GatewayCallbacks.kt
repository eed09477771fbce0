/*
 * Gateway control callbacks in which only checkCapabilities(settings), enable(settings) and
 * disable() are abstract. Each overload with attemptId or correlationId by default drops those
 * arguments and delegates down.
 */
package ru.zalsarel.dragonvpn.core.vpn

interface GatewayCallbacks {
    fun checkCapabilities(settings: GatewaySettings)

    fun checkCapabilities(settings: GatewaySettings, attemptId: Long) = checkCapabilities(settings)

    fun repairAndCheckCapabilities(settings: GatewaySettings, attemptId: Long) =
        checkCapabilities(settings, attemptId)

    fun enable(settings: GatewaySettings)

    fun enable(settings: GatewaySettings, attemptId: Long) = enable(settings)

    fun enable(settings: GatewaySettings, attemptId: Long, correlationId: String) =
        enable(settings, attemptId)

    fun disable()

    /**
     * Unless overridden, stop ignores attemptId and just calls disable.
     */
    fun stop(attemptId: Long) = disable()
}
