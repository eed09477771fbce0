package ru.zalsarel.dragonvpn.screens

import ru.zalsarel.dragonvpn.core.vpn.GatewayPhase
import ru.zalsarel.dragonvpn.core.vpn.GatewaySnapshot

internal object HomeGatewayPresentationFactory {
    /**
     * An unavailable feature only disables the start-type actions: a running or starting gateway
     * can always be stopped.
     */
    fun from(
        snapshot: GatewaySnapshot,
        featureAvailable: Boolean,
        tunnelReady: Boolean,
    ): HomeGatewayPresentation {
        val releaseNotice = if (featureAvailable) null else {
            "Lumen Link включается для аккаунта с активной подпиской. Оформите тариф и откройте этот раздел снова."
        }
        // No else branch, so a new GatewayPhase fails to compile until it is mapped here.
        return when (snapshot.phase) {
            GatewayPhase.Disabled -> HomeGatewayPresentation(
                title = "Lumen Link выключен",
                badge = "Выключено",
                message = if (tunnelReady) {
                    "Задайте имя сети и пароль, затем нажмите «Настроить»."
                } else {
                    "Lumen Link раздаёт только защищённое соединение. Сначала подключите VPN."
                },
                tone = HomeGatewayTone.Neutral,
                action = HomeGatewayPrimaryAction.Configure,
                actionLabel = "Настроить",
                actionEnabled = featureAvailable,
                showProgress = false,
                releaseNotice = releaseNotice,
            )

            GatewayPhase.WaitingForVpn -> HomeGatewayPresentation(
                title = "Ждём защищённое соединение",
                badge = "Нужен VPN",
                message = if (tunnelReady) {
                    "VPN подключён. Нажмите «Настроить», чтобы запустить сеть."
                } else {
                    "Подключите VPN, затем нажмите «Настроить» ещё раз."
                },
                tone = HomeGatewayTone.Warning,
                action = HomeGatewayPrimaryAction.Configure,
                actionLabel = "Настроить",
                actionEnabled = featureAvailable,
                showProgress = false,
                releaseNotice = releaseNotice,
            )

            GatewayPhase.Checking -> HomeGatewayPresentation(
                title = "Проверяем компьютер",
                badge = "Проверка",
                message = "Ищем адаптер для раздачи и запускаем коннектор Lumen Link.",
                tone = HomeGatewayTone.Info,
                action = HomeGatewayPrimaryAction.CancelStart,
                actionLabel = "Отменить",
                actionEnabled = true,
                showProgress = true,
                releaseNotice = releaseNotice,
            )

            GatewayPhase.Starting -> HomeGatewayPresentation(
                title = "Запускаем сеть",
                badge = "Запуск",
                message = "Служба Dracon VPN включает точку доступа.",
                tone = HomeGatewayTone.Info,
                action = HomeGatewayPrimaryAction.CancelStart,
                actionLabel = "Отменить",
                actionEnabled = true,
                showProgress = true,
                releaseNotice = releaseNotice,
            )

            GatewayPhase.Ready -> HomeGatewayPresentation(
                title = "Lumen Link работает",
                badge = "Подключено устройств: ${snapshot.clientCount}",
                message = "Выберите эту сеть на телевизоре и введите пароль." +
                    (snapshot.upstreamKind?.let { " Интернет приходит через ${upstreamName(it)}." } ?: ""),
                tone = HomeGatewayTone.Success,
                action = HomeGatewayPrimaryAction.Disable,
                actionLabel = "Отключить",
                actionEnabled = true,
                showProgress = false,
                releaseNotice = releaseNotice,
            )

            // Without a reason the stop is still running. With one, the stop failed or a start
            // has to be cleaned up, and only Disable sends it again.
            GatewayPhase.Stopping -> HomeGatewayPresentation(
                title = "Останавливаем сеть",
                badge = if (snapshot.reason == null) "Остановка" else "Нужна остановка",
                message = snapshot.reason?.let { "Сеть не удалось остановить: ${reasonText(it)}" }
                    ?: "Отключаем точку доступа.",
                tone = if (snapshot.reason == null) HomeGatewayTone.Info else HomeGatewayTone.Warning,
                action = if (snapshot.reason == null) HomeGatewayPrimaryAction.None else HomeGatewayPrimaryAction.Disable,
                actionLabel = "Отключить",
                actionEnabled = snapshot.reason != null,
                showProgress = snapshot.reason == null,
                releaseNotice = releaseNotice,
            )

            GatewayPhase.Blocked -> HomeGatewayPresentation(
                title = "Сеть остановлена",
                badge = "Заблокировано",
                message = reasonText(snapshot.reason ?: "tunnel_unhealthy"),
                tone = HomeGatewayTone.Warning,
                action = HomeGatewayPrimaryAction.Retry,
                actionLabel = "Запустить снова",
                actionEnabled = featureAvailable,
                showProgress = false,
                releaseNotice = releaseNotice,
            )

            GatewayPhase.Unsupported -> HomeGatewayPresentation(
                title = "Раздача недоступна на этом компьютере",
                badge = "Не поддерживается",
                message = reasonText(snapshot.reason ?: "unsupported_hardware"),
                tone = HomeGatewayTone.Error,
                action = HomeGatewayPrimaryAction.Retry,
                actionLabel = "Проверить снова",
                actionEnabled = featureAvailable,
                showProgress = false,
                releaseNotice = releaseNotice,
            )

            GatewayPhase.Error -> HomeGatewayPresentation(
                title = "Не удалось запустить сеть",
                badge = "Ошибка",
                message = reasonText(snapshot.reason ?: "gateway_start_failed"),
                tone = HomeGatewayTone.Error,
                action = HomeGatewayPrimaryAction.Retry,
                actionLabel = "Повторить",
                actionEnabled = featureAvailable,
                showProgress = false,
                releaseNotice = releaseNotice,
            )
        }
    }

    private fun upstreamName(kind: String): String = when (kind.lowercase()) {
        "ethernet" -> "Ethernet"
        "wifi" -> "Wi-Fi"
        else -> kind
    }

    /** Known reasons get a sentence; every text keeps the code so it can be copied for support. */
    private fun reasonText(reason: String): String {
        val text = when (reason) {
            "tunnel_unhealthy" -> "Защищённое соединение прервалось, поэтому раздача остановлена."
            "gateway_vpn_not_connected" -> "Служба VPN не видит подключения. Подключите VPN и повторите."
            "gateway_helper_not_installed", "required_app_missing" ->
                "Коннектор Lumen Link не установлен. Кнопка ниже установит его и повторит проверку."
            "gateway_helper_unresponsive" -> "Коннектор Lumen Link не отвечает."
            "gateway_start_cancelled" -> "Запуск отменён."
            "no_upstream", "preferred_upstream_unavailable", "gateway_upstream_unavailable" ->
                "Не найдено подключение к интернету выбранного типа."
            "hotspot_not_supported", "unsupported_wifi_adapter", "unsupported_hardware" ->
                "Wi-Fi адаптер не поддерживает мобильную точку доступа."
            else -> "Повторите попытку."
        }
        return "$text Код: $reason"
    }
}
