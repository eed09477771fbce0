package ru.zalsarel.dragonvpn.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import kotlinx.coroutines.launch
import ru.zalsarel.dragonvpn.core.network.DragonApi
import ru.zalsarel.dragonvpn.core.network.InstructionsResponse
import ru.zalsarel.dragonvpn.core.network.LinkResponse
import ru.zalsarel.dragonvpn.core.network.VpnDto
import ru.zalsarel.dragonvpn.core.network.VpnEgressDiagnosticsResponse
import ru.zalsarel.dragonvpn.core.support.SupportCenter
import ru.zalsarel.dragonvpn.data.toDomain
import ru.zalsarel.dragonvpn.designsystem.DragonDesktopTokens
import ru.zalsarel.dragonvpn.designsystem.DragonPage
import ru.zalsarel.dragonvpn.designsystem.dragonAction
import ru.zalsarel.dragonvpn.designsystem.dragonCardShapeSm
import ru.zalsarel.dragonvpn.designsystem.dragonGreen
import ru.zalsarel.dragonvpn.designsystem.dragonMuted
import ru.zalsarel.dragonvpn.designsystem.dragonRose
import ru.zalsarel.dragonvpn.designsystem.dragonText
import ru.zalsarel.dragonvpn.domain.models.DashboardSnapshot

@Composable
fun VpnAccessScreen(api: DragonApi, snapshot: DashboardSnapshot?, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(true) }
    val account = remember { mutableStateOf<VpnDto?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val link = remember { mutableStateOf<LinkResponse?>(null) }
    val instructions = remember { mutableStateOf<InstructionsResponse?>(null) }
    val egress = remember { mutableStateOf<VpnEgressDiagnosticsResponse?>(null) }
    val notice = remember { mutableStateOf("") }
    val linkError = remember { mutableStateOf("") }

    LaunchedEffect(Unit) { refreshVpnAccess(loading, api, account, error, link, instructions, egress) }

    DragonPage(maxWidth = DragonDesktopTokens.ReadingMaxWidth, verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton(onClick = onBack, shape = dragonCardShapeSm, content = ComposableSingletonsVpnAccessScreen.backButtonContent)
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Text("VPN-доступ", color = dragonText, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
                Text("Ссылка подписки и настройка других клиентов", color = dragonMuted, fontSize = 13.sp)
            }
            IconButton(
                onClick = { scope.launch { refreshVpnAccess(loading, api, account, error, link, instructions, egress) } },
                enabled = !loading.value,
            ) {
                if (loading.value) {
                    CircularProgressIndicator(Modifier.size(18.dp), color = dragonAction, strokeWidth = 2.dp)
                } else {
                    Icon(Icons.Outlined.Refresh, contentDescription = "Обновить", tint = dragonMuted)
                }
            }
        }
        error.value?.let { Text(it, color = dragonRose, fontSize = 13.sp) }
        account.value?.let { vpn ->
            ProfileCard("Статус") {
                Text(vpnAccessStatusLabel(vpn.status), color = if (vpn.status == "active") dragonGreen else dragonRose, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                vpn.vpnUsername?.let { Text("Пользователь VPN: $it", color = dragonMuted, fontSize = 12.sp) }
            }
        }
        val url = link.value?.subscriptionUrl ?: account.value?.subscriptionUrl
        ProfileCard("Ссылка подписки") {
            Text(url ?: "Ссылка появится после активации подписки.", color = if (url == null) dragonMuted else dragonText, fontSize = 13.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = {
                    if (url.isNullOrBlank()) {
                        notice.value = ""
                        linkError.value = error.value ?: vpnAccessStatusLabel(account.value?.status.orEmpty())
                    } else {
                        Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(url), null)
                        notice.value = "Ссылка подписки скопирована."
                        linkError.value = ""
                    }
                }, shape = dragonCardShapeSm, content = ComposableSingletonsVpnAccessScreen.copyButtonContent)
                OutlinedButton(onClick = {
                    val current = snapshot?.copy(vpn = account.value?.toDomain() ?: snapshot.vpn)
                    openLink(notice, linkError, SupportCenter.resolveSubscriptionUrl(current), "Ссылка открыта в браузере.")
                }, shape = dragonCardShapeSm, content = ComposableSingletonsVpnAccessScreen.openButtonContent)
            }
            if (notice.value.isNotBlank()) Text(notice.value, color = dragonGreen, fontSize = 12.sp)
            if (linkError.value.isNotBlank()) Text(linkError.value, color = dragonRose, fontSize = 12.sp)
        }
        instructions.value?.let { data ->
            data.instructions.forEach { instruction ->
                ProfileCard("Настройка: ${instruction.client}") {
                    instruction.steps.forEachIndexed { index, step -> Text("${index + 1}. $step", color = dragonText, fontSize = 13.sp) }
                }
            }
            if (data.troubleshooting.isNotEmpty()) {
                ProfileCard("Если не работает") {
                    data.troubleshooting.forEach { Text("• $it", color = dragonMuted, fontSize = 13.sp) }
                }
            }
        }
        egress.value?.let { check ->
            ProfileCard("Проверка выхода в интернет") {
                Text("IP: ${check.observedIp ?: "—"}${check.country?.let { " · $it" } ?: ""}", color = dragonText, fontSize = 13.sp)
                Text("Сеть: ${check.networkClass} · результат: ${check.validationResult.ifBlank { "—" }}", color = dragonMuted, fontSize = 12.sp)
                check.message?.let { Text(it, color = dragonMuted, fontSize = 12.sp) }
            }
        }
    }
}

/**
 * Loads the VPN account, the subscription link, the instructions and the egress check one after
 * another, each on its own, so one failure keeps the others; the first failure goes to error.
 */
internal suspend fun refresh(
    loading: MutableState<Boolean>,
    api: DragonApi,
    account: MutableState<VpnDto?>,
    error: MutableState<String?>,
    link: MutableState<LinkResponse?>,
    instructions: MutableState<InstructionsResponse?>,
    egress: MutableState<VpnEgressDiagnosticsResponse?>,
) {
    loading.value = true
    val failures = mutableListOf<Throwable>()
    account.value = runCatching { api.vpnAccount() }.onFailure { failures += it }.getOrNull()
    link.value = runCatching { api.subscriptionLink() }.onFailure { failures += it }.getOrNull()
    instructions.value = runCatching { api.instructions() }.onFailure { failures += it }.getOrNull()
    egress.value = runCatching { api.vpnEgressDiagnostics() }.onFailure { failures += it }.getOrNull()
    error.value = failures.firstOrNull()?.let { it.message ?: "Не удалось загрузить VPN-доступ." }
    loading.value = false
}
