/*
 * Shows a secondary "Возвраты" button with an auto-mirrored receipt icon that opens
 * SupportCenter's refund policy URL through openLink, passing along the shared notice and error
 * states and a Russian confirmation message.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ru.zalsarel.dragonvpn.core.support.SupportCenter
import ru.zalsarel.dragonvpn.designsystem.SecondaryActionButton

internal class TermsButtonContent(
    private val notice: MutableState<String>,
    private val error: MutableState<String>,
) {
    @Composable
    fun Content() {
        // The remember call has no keys, so a single callback is built and kept for as long as
        // this call site stays composed.
        val openTerms = remember {
            { openLink(notice, error, SupportCenter.REFUND_POLICY_URL, "Открыта политика возвратов.") }
        }
        SecondaryActionButton("Возвраты", Icons.AutoMirrored.Outlined.ReceiptLong, openTerms)
    }
}
