/*
 * Renders a secondary button whose click runs exportDiagnostics with the VPN service and the
 * shared state holders.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.zalsarel.dragonvpn.core.vpn.VpnService
import ru.zalsarel.dragonvpn.designsystem.SecondaryActionButton
import ru.zalsarel.dragonvpn.domain.models.DashboardSnapshot

@Composable
fun ExportDiagnosticsButton(snapshot: MutableState<DashboardSnapshot?>, vpnService: VpnService, notice: MutableState<String>, error: MutableState<String>) {
    // Passes the snapshot holder, not its value, so the export reads whatever snapshot is current
    // then, which may be null.
    SecondaryActionButton("Экспорт диагностики", Icons.Outlined.FolderOpen) { exportDiagnostics(vpnService, snapshot, notice, error) }
}
