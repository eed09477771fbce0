/*
 * Shows a secondary "AUP" button with a policy icon that opens SupportCenter's acceptable use
 * policy URL through openLink, passing along the shared notice and error states and a Russian
 * confirmation message.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Policy
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ru.zalsarel.dragonvpn.core.support.SupportCenter
import ru.zalsarel.dragonvpn.designsystem.SecondaryActionButton

internal class PolicyButtonContent(
    private val notice: MutableState<String>,
    private val error: MutableState<String>,
) {
    @Composable
    fun Content() {
        // The lambda is remembered without keys, so it keeps the notice and error states of the
        // instance that first composed it.
        val openAup = remember {
            { openLink(notice, error, SupportCenter.ACCEPTABLE_USE_POLICY_URL, "Открыты правила использования.") }
        }
        SecondaryActionButton("AUP", Icons.Outlined.Policy, openAup)
    }
}
