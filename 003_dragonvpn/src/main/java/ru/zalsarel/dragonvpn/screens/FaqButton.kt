/*
 * Renders a secondary FAQ button whose click calls openLink with a fixed address and message text.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.zalsarel.dragonvpn.designsystem.SecondaryActionButton

@Composable
fun FaqButton(notice: MutableState<String>, error: MutableState<String>) {
    // Notice and error states pass through unchanged to openLink.
    SecondaryActionButton("FAQ", Icons.Outlined.Description) { openLink(notice, error, "https://vendor.example/#faq", "Открыт FAQ на сайте.") }
}
