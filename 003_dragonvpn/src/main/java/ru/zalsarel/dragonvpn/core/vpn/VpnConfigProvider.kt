/*
 * Fetches connection data from DragonApi: the VLESS link, which is null on any failure, and the
 * sing-box config, which is tried up to three times with 350 ms pauses before the last failure is
 * returned.
 */
package ru.zalsarel.dragonvpn.core.vpn

import kotlinx.coroutines.delay
import ru.zalsarel.dragonvpn.core.network.DragonApi

class VpnConfigProvider(private val api: DragonApi) {
    suspend fun getVlessLink(): String? = runCatching { api.vlessLink().vlessUrl }.getOrNull()

    suspend fun getSingboxConfig(): Result<String> {
        var lastFailure: Throwable? = null
        repeat(3) { attempt ->
            val result = runCatching { api.singboxConfig().config }
            if (result.isSuccess) return result
            lastFailure = result.exceptionOrNull()
            if (attempt < 2) delay(350)
        }
        return Result.failure(lastFailure ?: IllegalStateException("Desktop sing-box config request failed"))
    }
}
