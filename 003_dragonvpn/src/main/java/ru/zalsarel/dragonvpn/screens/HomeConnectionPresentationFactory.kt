/*
 * Maps each VpnStatus to the Russian texts and flags that the home screen's connection control
 * shows. The status dot appears only for Connected, Connecting and Disconnecting. The when has no
 * else branch, so a new VpnStatus value without a branch stops compilation.
 */
package ru.zalsarel.dragonvpn.screens

import ru.zalsarel.dragonvpn.core.vpn.VpnStatus

object HomeConnectionPresentationFactory {
    fun fromStatus(status: VpnStatus, hasActiveSubscription: Boolean): HomeConnectionPresentation {
        return when (status) {
            VpnStatus.Connected -> HomeConnectionPresentation(
                caption = "ПОДКЛЮЧЕНО",
                title = "Подключено",
                subtitle = "Защищенное соединение активно",
                showStatusDot = true,
                enabled = true,
            )
            // Stays enabled so that the second tap promised by its subtitle can be made.
            VpnStatus.Connecting -> HomeConnectionPresentation(
                caption = "ПОДКЛЮЧАЕМСЯ",
                title = "Подключение",
                subtitle = "Поднимаем туннель. Нажмите еще раз, чтобы отменить",
                showStatusDot = true,
                enabled = true,
            )
            // This is the only status that disables the control, so no tap can be sent while the
            // tunnel is stopping.
            VpnStatus.Disconnecting -> HomeConnectionPresentation(
                caption = "ОТКЛЮЧАЕМСЯ",
                title = "Отключение",
                subtitle = "Останавливаем защищенное соединение",
                showStatusDot = true,
                enabled = false,
            )
            VpnStatus.PermissionRequired -> HomeConnectionPresentation(
                caption = "НУЖНЫ ПРАВА АДМИНИСТРАТОРА",
                title = "Нужны права",
                subtitle = "Запустите приложение от имени администратора, чтобы Windows создала VPN-туннель",
                showStatusDot = false,
                enabled = true,
            )
            // Both failure statuses share one presentation. The title is always Ошибка, while the
            // caption and subtitle follow hasActiveSubscription, so without a subscription the
            // user is asked to activate a plan instead of retrying.
            VpnStatus.MissingDependency,
            VpnStatus.Error,
            -> HomeConnectionPresentation(
                caption = if (hasActiveSubscription) "ГОТОВ К ПОДКЛЮЧЕНИЮ" else "НЕТ АКТИВНОЙ ПОДПИСКИ",
                title = "Ошибка",
                subtitle = if (hasActiveSubscription) {
                    "Проверьте сообщение ниже и попробуйте еще раз"
                } else {
                    "Активируйте тариф, чтобы продолжить"
                },
                showStatusDot = false,
                enabled = true,
            )
            // This is the only branch whose title also follows the subscription flag: false gives
            // the title Нет подписки and the caption НЕТ АКТИВНОЙ ПОДПИСКИ.
            VpnStatus.Disconnected -> HomeConnectionPresentation(
                caption = if (hasActiveSubscription) "ГОТОВ К ПОДКЛЮЧЕНИЮ" else "НЕТ АКТИВНОЙ ПОДПИСКИ",
                title = if (hasActiveSubscription) "Готов" else "Нет подписки",
                subtitle = if (hasActiveSubscription) {
                    "Нажмите, чтобы подключиться"
                } else {
                    "Активируйте тариф, чтобы продолжить"
                },
                showStatusDot = false,
                enabled = true,
            )
        }
    }
}
