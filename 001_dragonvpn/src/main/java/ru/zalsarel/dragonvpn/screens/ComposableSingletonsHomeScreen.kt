/*
 * Holds prebuilt composable lambdas used as slot content on the home screen: icons, a search
 * placeholder, button labels and a loading placeholder row. Each value is a property of one object
 * and is built once, so call sites pass the same lambda instance instead of a new one each time.
 * Button labels take a RowScope receiver to match slots that lay out content in a row, while the
 * others are plain no-argument composables. Colours come from the design-system values
 * dragonMuted, dragonAction and dragonText.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.zalsarel.dragonvpn.designsystem.DragonLucideIcons
import ru.zalsarel.dragonvpn.designsystem.dragonAction
import ru.zalsarel.dragonvpn.designsystem.dragonMuted
import ru.zalsarel.dragonvpn.designsystem.dragonText

object ComposableSingletonsHomeScreen {
    /**
     * Refresh icon with the spoken label "Обновить данные" for screen readers, drawn at 20dp and
     * tinted with the muted colour so it stays visually quiet.
     */
    internal val refreshIconContent: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.Refresh,
            "Обновить данные",
            Modifier
                .size(20.dp),
            dragonMuted,
        )
    }

    /**
     * Hint text for the search field, set at 13sp.
     */
    internal val searchPlaceholderContent: @Composable () -> Unit = {
        Text(
            "Страна, город или сервер",
            fontSize = 13.sp,
        )
    }

    /**
     * The content description is null, so accessibility services treat this search icon as
     * decorative.
     */
    internal val searchIconContent: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.Search,
            null,
            Modifier
                .size(18.dp),
        )
    }

    /**
     * Label for the button that opens the full server list, shown in the action colour.
     */
    internal val openServersButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            "Открыть полный список серверов",
            color = dragonAction,
            fontWeight = FontWeight.SemiBold,
        )
    }

    /**
     * Grey placeholder in the shape of a server entry, with an avatar block and two text bars.
     */
    internal val loadingServerRowContent: @Composable () -> Unit = {
        Row(
            Modifier
                .padding(12.dp, 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 36dp square with 10dp rounded corners, tinted with the text colour at 6% opacity.
            Box(
                Modifier
                    .size(36.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(dragonText.copy(alpha = 0.06f)),
            )
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the bars all the row width left after the 36dp block and the 10dp
            // spacer.
            Column(
                Modifier
                    .weight(1.0f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A 999dp radius is more than half the 12dp height, so both ends are fully round;
                // the 55% and 35% widths give a longer and a shorter line.
                Box(
                    Modifier
                        .fillMaxWidth(0.55f)
                        .height(12.dp)
                        .clip(RoundedCornerShape(999.dp))
                        .background(dragonText.copy(alpha = 0.06f)),
                )
                Box(
                    Modifier
                        .fillMaxWidth(0.35f)
                        .height(10.dp)
                        .clip(RoundedCornerShape(999.dp))
                        .background(dragonText.copy(alpha = 0.06f)),
                )
            }
        }
    }

    /**
     * Label for the renew-subscription button, in 14sp semibold.
     */
    internal val renewButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            "Продлить подписку",
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }

    /**
     * Label for the choose-plan button, styled the same as the renew label.
     */
    internal val choosePlanButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            "Выбрать тариф",
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }

    /**
     * An icon, an 8dp gap and a text label sit in the row in that order, both in the action
     * colour.
     */
    internal val tunnelButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            DragonLucideIcons.tunnel,
            null,
            Modifier
                .size(18.dp),
            dragonAction,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            "Настроить туннелирование",
            color = dragonAction,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
