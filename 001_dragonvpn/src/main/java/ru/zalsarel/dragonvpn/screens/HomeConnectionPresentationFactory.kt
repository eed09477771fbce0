/*
 * Turns a VPN status and account and subscription flags into what the home screen shows.
 * primaryAction picks the action for the main button, and fromStatus builds the title, status and
 * detail texts together with two flags. Neither function keeps state, so they can be called in any
 * order. Both treat Connecting, Connected and ConnectedWithWarnings as states that can be
 * disconnected, and give Disconnecting no action.
 */
package ru.zalsarel.dragonvpn.screens

import ru.zalsarel.dragonvpn.core.vpn.VpnStatus

internal object HomeConnectionPresentationFactory {
    fun primaryAction(
        status: VpnStatus,
        hasAccount: Boolean,
        hasActiveSubscription: Boolean,
    ): HomeConnectionAction {
        // Connections that are in progress or already up both map to Disconnect, so a Connecting
        // attempt can be cancelled with the same button.
        if (status == VpnStatus.Connecting ||
            status == VpnStatus.Connected ||
            status == VpnStatus.ConnectedWithWarnings
        ) {
            return HomeConnectionAction.Disconnect
        }

        // Disconnecting yields None, so no action is offered until the status leaves this state.
        if (status == VpnStatus.Disconnecting) {
            return HomeConnectionAction.None
        }

        // The remaining statuses (Error, PermissionRequired, MissingDependency and Disconnected)
        // check the account before the subscription. For example, Error with hasAccount=false and
        // an active subscription gives OpenProfile. With hasAccount=true and no subscription it
        // gives OpenPlans.
        return when {
            !hasAccount -> HomeConnectionAction.OpenProfile
            !hasActiveSubscription -> HomeConnectionAction.OpenPlans
            else -> HomeConnectionAction.Connect
        }
    }

    fun fromStatus(
        status: VpnStatus,
        hasActiveSubscription: Boolean,
    ): HomeConnectionPresentation {
        // The when has no else branch, so it must cover every VpnStatus. A new status needs its
        // own case here.
        return when (status) {
            // isConnected is true for Connecting, Disconnecting, Connected and
            // ConnectedWithWarnings, and false for the other statuses.
            VpnStatus.Connecting -> HomeConnectionPresentation(
                title = "Подключаем VPN…",
                statusText = "Подключение",
                detailsText = "Создаём защищённое соединение. Подключение можно отменить",
                isConnected = true,
                canDisconnect = true,
            )

            // This is the only status with canDisconnect false, which matches primaryAction
            // returning None for it.
            VpnStatus.Disconnecting -> HomeConnectionPresentation(
                title = "Отключаем VPN…",
                statusText = "Отключение",
                detailsText = "Останавливаем защищённое соединение",
                isConnected = true,
                canDisconnect = false,
            )

            VpnStatus.Connected -> HomeConnectionPresentation(
                title = "VPN подключён",
                statusText = "Подключено",
                detailsText = "Трафик идёт через защищённое соединение",
                isConnected = true,
                canDisconnect = true,
            )

            VpnStatus.ConnectedWithWarnings -> HomeConnectionPresentation(
                title = "VPN подключён",
                statusText = "Нужна проверка",
                detailsText = "Соединение работает. Проверка сети временно недоступна",
                isConnected = true,
                canDisconnect = true,
            )

            VpnStatus.Error -> HomeConnectionPresentation(
                title = "Не удалось подключиться",
                statusText = "Ошибка подключения",
                detailsText = "Соединение не установлено. Повторите попытку или выберите другой сервер",
                isConnected = false,
                canDisconnect = true,
            )

            VpnStatus.PermissionRequired -> HomeConnectionPresentation(
                title = "Нужна настройка службы",
                statusText = "Нужна настройка",
                detailsText = "Системная служба VPN не смогла настроить соединение. Восстановите установку Dracon VPN",
                isConnected = false,
                canDisconnect = true,
            )

            VpnStatus.MissingDependency -> HomeConnectionPresentation(
                title = "Компонент VPN недоступен",
                statusText = "Нужна настройка",
                detailsText = "Восстановите установку Dracon VPN, затем повторите подключение",
                isConnected = false,
                canDisconnect = true,
            )

            // Only this branch reads hasActiveSubscription. It switches all three texts between a
            // ready-to-connect prompt and a prompt to pick a plan.
            VpnStatus.Disconnected -> HomeConnectionPresentation(
                title = if (hasActiveSubscription) "Готов к подключению" else "Подключите подписку",
                statusText = if (hasActiveSubscription) "Готов" else "Нет подписки",
                detailsText = if (hasActiveSubscription) "Выберите сервер и подключитесь к VPN" else "Выберите подходящий тариф для доступа к VPN",
                isConnected = false,
                canDisconnect = true,
            )
        }
    }
}
