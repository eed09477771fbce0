/*
 * Renders a secondary Terms button that opens SupportCenter's terms address through openLink with
 * the shared notice and error states.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.zalsarel.dragonvpn.core.support.SupportCenter
import ru.zalsarel.dragonvpn.designsystem.SecondaryActionButton

@Composable
fun TermsButton(notice: MutableState<String>, error: MutableState<String>) {
    // Reuses the FAQ button's Description icon; label, address and message text differ.
    SecondaryActionButton("Terms", Icons.Outlined.Description) { openLink(notice, error, SupportCenter.TERMS_URL, "Открыты условия использования.") }
}
