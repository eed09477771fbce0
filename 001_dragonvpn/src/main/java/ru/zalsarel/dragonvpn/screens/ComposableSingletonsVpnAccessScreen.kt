/*
 * Holds three button bodies for the VPN access screen as lambdas stored once in an object, so
 * every composition reuses the same instance. Each lays out an icon, a spacer and a label inside
 * the button's RowScope. The icons pass a null content description because the text beside them
 * already labels the button.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsVpnAccessScreen {
    /**
     * Back button with the label "Назад": a 16 dp icon and an 8 dp gap, larger than the other two
     * buttons.
     */
    val backButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(Modifier.width(8.dp))
        Text("Назад")
    }

    /**
     * Copy and open share a 15 dp icon with a 5 dp gap, so the two buttons match when placed side
     * by side.
     */
    val copyButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.ContentCopy,
            contentDescription = null,
            modifier = Modifier.size(15.dp)
        )
        Spacer(Modifier.width(5.dp))
        Text("Скопировать")
    }

    val openButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.OpenInNew,
            contentDescription = null,
            modifier = Modifier.size(15.dp)
        )
        Spacer(Modifier.width(5.dp))
        Text("Открыть")
    }
}
