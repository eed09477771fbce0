package ru.zalsarel.dragonvpn.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun TelegramSupportButton(notice: MutableState<String>, error: MutableState<String>) {
    // A fixed link, unlike the subscription button's, so this button needs no snapshot parameter.
    SecondaryActionButton("Telegram", Icons.AutoMirrored.Outlined.HelpOutline) { openLink(notice, error, "https://t.me/sample_help_desk", "Открыт Telegram поддержки.") }
}
