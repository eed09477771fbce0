/*
 * Retry settings for helper health checks; init throws IllegalArgumentException for zero or
 * negative attempts, or for a negative delay.
 */
package ru.zalsarel.dragonvpn.core.vpn

data class GatewayHelperHealthPolicy(
    val maxAttempts: Int = 12,
    val retryDelayMs: Long = 500L,
) {
    init {
        require(maxAttempts > 0) { "gateway_helper_health_attempts_invalid" }
        require(retryDelayMs >= 0L) { "gateway_helper_health_delay_invalid" }
    }
}
