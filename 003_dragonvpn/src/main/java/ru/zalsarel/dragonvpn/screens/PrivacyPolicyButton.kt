package ru.zalsarel.dragonvpn.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun PrivacyPolicyButton(notice: MutableState<String>, error: MutableState<String>) {
    // The label stays in English while the notice text passed with it is Russian.
    SecondaryActionButton("Privacy", Icons.Outlined.Shield) { openLink(notice, error, "https://vendor.example/privacy", "Открыта политика конфиденциальности.") }
}
