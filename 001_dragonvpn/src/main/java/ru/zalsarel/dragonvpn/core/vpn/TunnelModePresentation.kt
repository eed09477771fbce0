/*
 * Turns the split-tunnel settings into the title and status text shown to the user, picking one of
 * three modes: all traffic through the VPN, only the listed apps through it, or the listed apps
 * bypassing it.
 */
package ru.zalsarel.dragonvpn.core.vpn

object TunnelModePresentation {
    fun fromSettings(settings: VpnFeatureSettings): TunnelModeSummary {
        // When split tunnelling is off, the path list and the include-only flag are ignored.
        if (!settings.splitTunnelEnabled) {
            return TunnelModeSummary(
                title = "Весь трафик через VPN",
                status = "Весь трафик защищён",
            )
        }

        // The same path list is counted in both modes, but splitTunnelIncludeOnly flips its
        // meaning from apps that bypass the VPN to apps that use it.
        val configuredCount = settings.directProcessPaths.size
        return if (settings.splitTunnelIncludeOnly) {
            TunnelModeSummary(
                title = "Только выбранные приложения через VPN",
                status = when {
                    configuredCount == 0 -> "Добавьте приложения"
                    else -> "Через VPN: $configuredCount · остальные напрямую"
                },
            )
        } else {
            TunnelModeSummary(
                title = "Выбранные приложения напрямую",
                status = when {
                    configuredCount == 0 -> "Добавьте приложения"
                    // The count picks the Russian noun form: 1 takes the singular, 3 takes the
                    // form used for 2 to 4, and 7 takes the form used for 5 or more.
                    configuredCount == 1 -> "1 приложение работает напрямую"
                    configuredCount in 2..4 -> "$configuredCount приложения работают напрямую"
                    else -> "$configuredCount приложений работают напрямую"
                },
            )
        }
    }
}
