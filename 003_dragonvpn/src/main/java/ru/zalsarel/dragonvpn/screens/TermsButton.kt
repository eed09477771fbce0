package ru.zalsarel.dragonvpn.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun TermsButton(notice: MutableState<String>, error: MutableState<String>) {
    // Uses the same Description icon as FaqButton, so only the label tells them apart.
    SecondaryActionButton("Terms", Icons.Outlined.Description) { openLink(notice, error, "https://vendor.example/terms", "Открыты условия использования.") }
}
