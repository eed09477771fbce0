package ru.zalsarel.dragonvpn.screens

import ru.zalsarel.dragonvpn.core.vpn.VpnStatus

/**
 * Maps a VPN status to the home-screen texts and flags. The when has no else branch, so a new
 * VpnStatus value fails to compile until it is mapped here.
 */
internal object HomeConnectionPresentationFactory {
    /**
     * hasActiveSubscription changes only the Disconnected, Error and MissingDependency texts.
     */
    fun fromStatus(
        status: VpnStatus,
        hasActiveSubscription: Boolean,
    ): HomeConnectionPresentation = when (status) {
        VpnStatus.Connected -> HomeConnectionPresentation(
            title = "ПОДКЛЮЧЕНО",
            compactText = "Подключено",
            detailText = "Защищенное соединение активно",
            isPrimaryEnabled = true,
            isConnectedVisual = true,
        )

        VpnStatus.ConnectedWithWarnings -> HomeConnectionPresentation(
            title = "ПОДКЛЮЧЕНО",
            compactText = "Нужна проверка",
            detailText = "Защита активна, но проверка сети временно ограничена",
            isPrimaryEnabled = true,
            isConnectedVisual = true,
        )

        VpnStatus.Connecting -> HomeConnectionPresentation(
            title = "ПОДКЛЮЧАЕМСЯ",
            compactText = "Подключение",
            detailText = "Поднимаем туннель. Нажмите еще раз, чтобы отменить",
            isPrimaryEnabled = true,
            isConnectedVisual = true,
        )

        // Disconnecting, PermissionRequired, Disconnected, Error and MissingDependency set isConnectedVisual to false.
        VpnStatus.Disconnecting -> HomeConnectionPresentation(
            title = "ОТКЛЮЧАЕМСЯ",
            compactText = "Отключение",
            detailText = "Останавливаем защищенное соединение",
            isPrimaryEnabled = true,
            isConnectedVisual = false,
        )

        VpnStatus.PermissionRequired -> HomeConnectionPresentation(
            title = "НУЖНЫ ПРАВА АДМИНИСТРАТОРА",
            compactText = "Нужны права",
            detailText = "Запустите приложение от имени администратора, чтобы Windows создала VPN-туннель",
            isPrimaryEnabled = false,
            isConnectedVisual = false,
        )

        // isPrimaryEnabled is true for the four statuses above and for Disconnected with an active subscription.
        VpnStatus.Disconnected -> HomeConnectionPresentation(
            title = if (hasActiveSubscription) "ГОТОВ К ПОДКЛЮЧЕНИЮ" else "НЕТ АКТИВНОЙ ПОДПИСКИ",
            compactText = if (hasActiveSubscription) "Готов" else "Нет подписки",
            detailText = if (hasActiveSubscription) {
                "Нажмите, чтобы подключиться"
            } else {
                "Активируйте тариф, чтобы продолжить"
            },
            isPrimaryEnabled = hasActiveSubscription,
            isConnectedVisual = false,
        )

        // Both statuses reuse the Disconnected title. Only the compact text says Ошибка, and the
        // detail text points to a message shown below.
        VpnStatus.Error,
        VpnStatus.MissingDependency -> HomeConnectionPresentation(
            title = if (hasActiveSubscription) "ГОТОВ К ПОДКЛЮЧЕНИЮ" else "НЕТ АКТИВНОЙ ПОДПИСКИ",
            compactText = "Ошибка",
            detailText = if (hasActiveSubscription) {
                "Проверьте сообщение ниже и попробуйте еще раз"
            } else {
                "Активируйте тариф, чтобы продолжить"
            },
            isPrimaryEnabled = false,
            isConnectedVisual = false,
        )
    }
}
