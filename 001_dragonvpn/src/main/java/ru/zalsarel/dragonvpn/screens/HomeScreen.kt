package ru.zalsarel.dragonvpn.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.zalsarel.dragonvpn.core.servers.FlagAvatar
import ru.zalsarel.dragonvpn.core.servers.ServerPresentation
import ru.zalsarel.dragonvpn.core.vpn.VpnService
import ru.zalsarel.dragonvpn.core.vpn.VpnStatus
import ru.zalsarel.dragonvpn.core.vpn.isConnectedState
import ru.zalsarel.dragonvpn.designsystem.DragonLucideIcons
import ru.zalsarel.dragonvpn.designsystem.DragonMandala
import ru.zalsarel.dragonvpn.designsystem.DragonPage
import ru.zalsarel.dragonvpn.designsystem.LocalDragonMotionEnabled
import ru.zalsarel.dragonvpn.designsystem.LocalMandalaSettings
import ru.zalsarel.dragonvpn.designsystem.PrimaryActionButton
import ru.zalsarel.dragonvpn.designsystem.SecondaryActionButton
import ru.zalsarel.dragonvpn.designsystem.dragonAction
import ru.zalsarel.dragonvpn.designsystem.dragonCardShape
import ru.zalsarel.dragonvpn.designsystem.dragonMuted
import ru.zalsarel.dragonvpn.designsystem.dragonRose
import ru.zalsarel.dragonvpn.designsystem.dragonSurface
import ru.zalsarel.dragonvpn.designsystem.dragonText
import ru.zalsarel.dragonvpn.domain.models.DashboardSnapshot
import ru.zalsarel.dragonvpn.domain.models.VpnServer

/**
 * Home — the main VPN button with its status, the account dashboard and a quick server search.
 */
@Composable
fun HomeScreen(
    dashboard: DashboardSnapshot?,
    vpnService: VpnService,
    scope: CoroutineScope,
    servers: List<VpnServer>,
    serversLoading: Boolean,
    recentServerIds: List<Long>,
    onRefresh: () -> Unit,
    onSelectServer: suspend (Long) -> Result<Unit>,
    onOpenServers: () -> Unit,
    onOpenPlans: () -> Unit,
    onOpenProfile: () -> Unit,
    onOpenTunnel: () -> Unit,
) {
    val status by vpnService.status.collectAsState()
    val traffic by vpnService.traffic.collectAsState()
    val subscription = dashboard?.subscription
    val hasActiveSubscription = subscription?.isActive == true
    val presentation = HomeConnectionPresentationFactory.fromStatus(status, hasActiveSubscription)
    val action = HomeConnectionPresentationFactory.primaryAction(status, dashboard != null, hasActiveSubscription)
    var query by remember { mutableStateOf("") }
    val selectingServerId = remember { mutableStateOf<Long?>(null) }
    val selectingServerError = remember { mutableStateOf<String?>(null) }
    val now by produceState(System.currentTimeMillis(), status) {
        while (status.isConnectedState()) {
            value = System.currentTimeMillis()
            delay(1_000)
        }
    }

    DragonPage {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            DragonMandala(
                Modifier.size(150.dp),
                vpnConnected = status == VpnStatus.Connected || status == VpnStatus.ConnectedWithWarnings,
                vpnConnecting = status == VpnStatus.Connecting,
                motionEnabled = LocalDragonMotionEnabled.current,
                settings = LocalMandalaSettings.current,
            )
            Spacer(Modifier.width(20.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(presentation.statusText, color = dragonAction, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Text(presentation.title, color = dragonText, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
                Text(presentation.detailsText, color = dragonMuted, fontSize = 13.sp)
                // lastError already holds the text EngineErrorMapper made of the engine's message.
                vpnService.lastError?.takeIf { !status.isConnectedState() || status == VpnStatus.ConnectedWithWarnings }?.let {
                    Text(it, color = dragonRose, fontSize = 13.sp)
                }
                if (status.isConnectedState() && vpnService.connectedSinceMs() > 0) {
                    Text("В сети ${formatElapsed(now - vpnService.connectedSinceMs())}", color = dragonMuted, fontSize = 13.sp)
                    Text(
                        "↓ ${formatBytes(traffic.rxBytesPerSec)}/с · ↑ ${formatBytes(traffic.txBytesPerSec)}/с · " +
                            "за сеанс ↓ ${formatBytes(traffic.rxTotalBytes)} ↑ ${formatBytes(traffic.txTotalBytes)}",
                        color = dragonMuted,
                        fontSize = 13.sp,
                    )
                }
                Spacer(Modifier.size(4.dp))
                when (action) {
                    HomeConnectionAction.Connect -> PrimaryActionButton("Подключить", DragonLucideIcons.power) {
                        scope.launch { connectVpn(vpnService) }
                    }
                    HomeConnectionAction.Disconnect -> PrimaryActionButton(
                        if (status == VpnStatus.Connecting) "Отменить" else "Отключить",
                        DragonLucideIcons.power,
                    ) { scope.launch { disconnectVpn(vpnService) } }
                    HomeConnectionAction.OpenProfile -> PrimaryActionButton("Открыть профиль", DragonLucideIcons.user, onOpenProfile)
                    HomeConnectionAction.OpenPlans -> PrimaryActionButton("Выбрать тариф", DragonLucideIcons.creditCard, onOpenPlans)
                    HomeConnectionAction.None -> Text(presentation.title, color = dragonMuted, fontSize = 13.sp)
                }
            }
        }

        Surface(Modifier.fillMaxWidth(), shape = dragonCardShape, color = dragonSurface) {
            Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        "Тариф: ${subscription?.planName ?: subscription?.planCode ?: "нет подписки"}",
                        color = dragonText,
                        fontWeight = FontWeight.SemiBold,
                    )
                    if (hasActiveSubscription) Text("Осталось дней: ${subscription?.daysLeft}", color = dragonMuted, fontSize = 13.sp)
                    Text("Сервер: ${ServerPresentation.displayInfo(dashboard?.server).title}", color = dragonMuted, fontSize = 13.sp)
                }
                IconButton(onClick = onRefresh, content = ComposableSingletonsHomeScreen.refreshIconContent)
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            if (hasActiveSubscription) {
                TextButton(onClick = onOpenPlans, content = ComposableSingletonsHomeScreen.renewButtonContent)
            } else {
                TextButton(onClick = onOpenPlans, content = ComposableSingletonsHomeScreen.choosePlanButtonContent)
            }
            TextButton(onClick = onOpenTunnel, content = ComposableSingletonsHomeScreen.tunnelButtonContent)
        }

        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = ComposableSingletonsHomeScreen.searchPlaceholderContent,
            leadingIcon = ComposableSingletonsHomeScreen.searchIconContent,
            singleLine = true,
        )
        // A blank query shows the recent servers, in the order they were chosen.
        val found = remember(servers, query, recentServerIds) {
            if (query.isBlank()) {
                recentServerIds.mapNotNull { id -> servers.firstOrNull { it.id == id } }
            } else {
                servers.filter { server ->
                    val info = ServerPresentation.displayInfo(server)
                    listOf(info.title, info.countryName, server.name, server.city, server.country)
                        .any { it.contains(query.trim(), ignoreCase = true) }
                }
            }.take(5)
        }
        selectingServerError.value?.let { Text(it, color = dragonRose, fontSize = 13.sp) }
        if (serversLoading && servers.isEmpty()) {
            repeat(3) { ComposableSingletonsHomeScreen.loadingServerRowContent() }
        } else {
            found.forEach { server ->
                val info = ServerPresentation.displayInfo(server)
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable(enabled = selectingServerId.value == null && server.isActive) {
                            selectingServerId.value = server.id
                            selectingServerError.value = null
                            scope.launch { selectServer(selectingServerError, selectingServerId, server, onSelectServer) }
                        }
                        .padding(12.dp, 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    FlagAvatar(info.flagCode, info.countryName.take(2), Modifier.size(36.dp), branded = info.flag)
                    Spacer(Modifier.width(10.dp))
                    Text(info.title, Modifier.weight(1f), color = dragonText)
                    if (server.selected) Text("Выбран", color = dragonAction, fontSize = 12.sp)
                }
            }
        }
        TextButton(onClick = onOpenServers, content = ComposableSingletonsHomeScreen.openServersButtonContent)
    }
}

private fun formatElapsed(ms: Long): String {
    val seconds = ms.coerceAtLeast(0) / 1000
    return "%02d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
}

private fun formatBytes(bytes: Long): String = when {
    bytes >= 1L shl 30 -> "%.1f ГБ".format(bytes / (1L shl 30).toDouble())
    bytes >= 1L shl 20 -> "%.1f МБ".format(bytes / (1L shl 20).toDouble())
    bytes >= 1L shl 10 -> "%.1f КБ".format(bytes / (1L shl 10).toDouble())
    else -> "$bytes Б"
}
