/*
 * Shows a secondary "Реквизиты" button with a document icon that opens SupportCenter's legal info
 * URL through openLink, passing along the shared notice and error states and a Russian
 * confirmation message.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ru.zalsarel.dragonvpn.core.support.SupportCenter
import ru.zalsarel.dragonvpn.designsystem.SecondaryActionButton

internal class RequisitesButtonContent(
    private val notice: MutableState<String>,
    private val error: MutableState<String>,
) {
    @Composable
    fun Content() {
        // The remember call has no keys, so SecondaryActionButton receives the same callback
        // instance on each recomposition.
        val openDocs = remember {
            { openLink(notice, error, SupportCenter.LEGAL_INFO_URL, "Открыты реквизиты сервиса.") }
        }
        SecondaryActionButton("Реквизиты", Icons.Outlined.Description, openDocs)
    }
}
