/*
 * Fetches VPN settings from DragonApi: getVlessLink turns any failure into null, while
 * getSingboxConfig retries and gives the caller a Result.
 */
package ru.zalsarel.dragonvpn.core.vpn

import kotlinx.coroutines.delay
import ru.zalsarel.dragonvpn.core.network.DragonApi

class VpnConfigProvider(
    private val api: DragonApi,
) {
    suspend fun getVlessLink(): String? = runCatching {
        api.vlessLink().vlessUrl
    }.getOrNull()

    // Up to three attempts with a short pause between them; the last error is reported.
    suspend fun getSingboxConfig(): Result<String?> {
        var lastError: Throwable? = null
        repeat(3) { attempt ->
            val result = runCatching { api.singboxConfig().config }
            if (result.isSuccess) return result
            lastError = result.exceptionOrNull()
            // The 350 ms pause only separates attempts, so three failures spend 700 ms in delays.
            if (attempt < 2) delay(350)
        }
        return Result.failure(lastError ?: IllegalStateException("Desktop sing-box config request failed"))
    }
}
