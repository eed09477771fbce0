/*
 * Renders the primary subscription button, whose click asks SupportCenter for an address built
 * from the dashboard snapshot and opens it via openLink.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.zalsarel.dragonvpn.core.support.SupportCenter
import ru.zalsarel.dragonvpn.designsystem.PrimaryActionButton
import ru.zalsarel.dragonvpn.domain.models.DashboardSnapshot

@Composable
fun ManageSubscriptionButton(snapshot: MutableState<DashboardSnapshot>, notice: MutableState<String>, error: MutableState<String>) {
    PrimaryActionButton("Управлять подпиской", Icons.AutoMirrored.Outlined.ReceiptLong) {
        // Reading snapshot.value inside the lambda uses the snapshot current at click time.
        openLink(notice, error, SupportCenter.resolveSubscriptionUrl(snapshot.value), "Открыт кабинет управления подпиской.")
    }
}
