/*
 * Maps a VPN status and whether the user has an active subscription to the fixed Russian texts and
 * two flags the home screen shows. The function is pure and keeps no state, and the `when`
 * expression has no else branch, so it must cover every VpnStatus value. Only Disconnected, Error
 * and MissingDependency read the subscription flag; every other status ignores it.
 */
package ru.zalsarel.dragonvpn.screens

import ru.zalsarel.dragonvpn.core.vpn.VpnStatus

/**
 * The object holds no fields, so fromStatus can be called repeatedly, and the same two arguments
 * always yield the same texts and flags.
 */
internal object HomeConnectionPresentationFactory {
    /**
     * Example: Disconnected with hasActiveSubscription false gives the title "НЕТ АКТИВНОЙ
     * ПОДПИСКИ", the status "Нет подписки" and canDisconnect false; with true it gives the title
     * "ГОТОВ К ПОДКЛЮЧЕНИЮ" and canDisconnect true.
     */
    fun fromStatus(
        status: VpnStatus,
        hasActiveSubscription: Boolean,
    ): HomeConnectionPresentation = when (status) {
        // Connected and ConnectedWithWarnings share the title and both flags, and differ only in
        // statusText and detailsText.
        VpnStatus.Connected -> HomeConnectionPresentation(
            title = "ПОДКЛЮЧЕНО",
            statusText = "Подключено",
            detailsText = "Защищенное соединение активно",
            canDisconnect = true,
            isConnected = true,
        )

        VpnStatus.ConnectedWithWarnings -> HomeConnectionPresentation(
            title = "ПОДКЛЮЧЕНО",
            statusText = "Нужна проверка",
            detailsText = "Защита активна, но проверка сети временно ограничена",
            canDisconnect = true,
            isConnected = true,
        )

        // Connecting already reports isConnected true, although the details text says the tunnel
        // is still being raised, so the screen treats it like a connected state.
        VpnStatus.Connecting -> HomeConnectionPresentation(
            title = "ПОДКЛЮЧАЕМСЯ",
            statusText = "Подключение",
            detailsText = "Поднимаем туннель. Нажмите еще раз, чтобы отменить",
            canDisconnect = true,
            isConnected = true,
        )

        // Disconnecting, PermissionRequired, Disconnected, Error and MissingDependency set isConnected to false.
        VpnStatus.Disconnecting -> HomeConnectionPresentation(
            title = "ОТКЛЮЧАЕМСЯ",
            statusText = "Отключение",
            detailsText = "Останавливаем защищенное соединение",
            canDisconnect = true,
            isConnected = false,
        )

        // This status ignores the subscription flag, and its details text is specific to Windows
        // administrator rights.
        VpnStatus.PermissionRequired -> HomeConnectionPresentation(
            title = "НУЖНЫ ПРАВА АДМИНИСТРАТОРА",
            statusText = "Нужны права",
            detailsText = "Запустите приложение от имени администратора, чтобы Windows создала VPN-туннель",
            canDisconnect = false,
            isConnected = false,
        )

        // canDisconnect is true for the four statuses above and for Disconnected with an active subscription.
        VpnStatus.Disconnected -> HomeConnectionPresentation(
            title = if (hasActiveSubscription) "ГОТОВ К ПОДКЛЮЧЕНИЮ" else "НЕТ АКТИВНОЙ ПОДПИСКИ",
            statusText = if (hasActiveSubscription) "Готов" else "Нет подписки",
            detailsText = if (hasActiveSubscription) {
                "Нажмите, чтобы подключиться"
            } else {
                "Активируйте тариф, чтобы продолжить"
            },
            canDisconnect = hasActiveSubscription,
            isConnected = false,
        )

        // Both statuses reuse the Disconnected title. Only the status text says Ошибка, and the
        // detail text points to a message shown below.
        VpnStatus.Error,
        VpnStatus.MissingDependency -> HomeConnectionPresentation(
            title = if (hasActiveSubscription) "ГОТОВ К ПОДКЛЮЧЕНИЮ" else "НЕТ АКТИВНОЙ ПОДПИСКИ",
            statusText = "Ошибка",
            detailsText = if (hasActiveSubscription) {
                "Проверьте сообщение ниже и попробуйте еще раз"
            } else {
                "Активируйте тариф, чтобы продолжить"
            },
            canDisconnect = false,
            isConnected = false,
        )
    }
}
