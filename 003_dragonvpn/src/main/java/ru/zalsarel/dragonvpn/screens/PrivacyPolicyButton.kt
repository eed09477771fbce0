/*
 * Renders a secondary Privacy button that opens SupportCenter's privacy policy address through
 * openLink, forwarding the shared notice and error states.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.zalsarel.dragonvpn.core.support.SupportCenter
import ru.zalsarel.dragonvpn.designsystem.SecondaryActionButton

@Composable
fun PrivacyPolicyButton(notice: MutableState<String>, error: MutableState<String>) {
    // The address is a fixed SupportCenter constant, independent of the snapshot.
    SecondaryActionButton("Privacy", Icons.Outlined.Shield) { openLink(notice, error, SupportCenter.PRIVACY_POLICY_URL, "Открыта политика конфиденциальности.") }
}
