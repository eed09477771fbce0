/*
 * Renders a secondary Telegram button that opens SupportCenter's support address through openLink
 * with the shared notice and error states.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.zalsarel.dragonvpn.core.support.SupportCenter
import ru.zalsarel.dragonvpn.designsystem.SecondaryActionButton

@Composable
fun TelegramSupportButton(notice: MutableState<String>, error: MutableState<String>) {
    // No snapshot is needed; the target is the fixed SUPPORT_URL constant.
    SecondaryActionButton("Telegram", Icons.AutoMirrored.Outlined.HelpOutline) { openLink(notice, error, SupportCenter.SUPPORT_URL, "Открыт Telegram поддержки.") }
}
