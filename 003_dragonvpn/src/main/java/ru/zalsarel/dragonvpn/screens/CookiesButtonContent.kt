/*
 * Shows a secondary "Cookies" button with a settings icon that opens SupportCenter's cookies
 * policy URL through openLink, passing along the shared notice and error states and a Russian
 * confirmation message.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ru.zalsarel.dragonvpn.core.support.SupportCenter
import ru.zalsarel.dragonvpn.designsystem.SecondaryActionButton

internal class CookiesButtonContent(
    private val notice: MutableState<String>,
    private val error: MutableState<String>,
) {
    @Composable
    fun Content() {
        // With no keys, remember builds the click lambda once for this call site and reuses it on
        // every recomposition.
        val openCookies = remember {
            { openLink(notice, error, SupportCenter.COOKIES_POLICY_URL, "Открыта политика cookies.") }
        }
        SecondaryActionButton("Cookies", Icons.Outlined.Settings, openCookies)
    }
}
