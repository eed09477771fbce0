/*
 * Shows a one-page scrollable onboarding view on the gradient background: a logo, a heading, two
 * explanatory paragraphs and a continue button. It keeps no state of its own. Both the skip link
 * at the top right and the main button call the same onContinue callback, so the caller decides
 * what follows and skipping behaves exactly like continuing.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.zalsarel.dragonvpn.designsystem.DragonGradientBackground
import ru.zalsarel.dragonvpn.designsystem.dragonMuted
import ru.zalsarel.dragonvpn.designsystem.resourceBitmapPainter

@Composable
fun DesktopOnboardingScreen(onContinue: () -> Unit) {
    DragonGradientBackground {
        // Vertical scrolling keeps every element reachable when the window is shorter than the
        // content. Padding comes after verticalScroll, so the 32dp inset sits inside the scrolled
        // content and moves with it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // This Row fills the full width and aligns its content to the end, which keeps the
            // skip button at the right edge even though the outer column centres its children.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
            ) {
                TextButton(onClick = onContinue) {
                    Text(text = "Пропустить")
                }
            }
            Spacer(modifier = Modifier.height(24.dp))
            Image(
                painter = resourceBitmapPainter("dragon_logo_on_v2.png"),
                contentDescription = "Логотип Dracon VPN",
                modifier = Modifier.size(180.dp),
            )
            Spacer(modifier = Modifier.height(28.dp))
            // The width cap of 520dp keeps text lines short on wide windows. spacedBy puts 18dp
            // between each pair of neighbouring texts and before the button.
            Column(
                modifier = Modifier.widthIn(max = 520.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                Text(
                    text = "Подключите VPN",
                    style = MaterialTheme.typography.displaySmall,
                )
                Text(
                    text = "Выберите сервер и управляйте подключением в приложении.",
                    color = dragonMuted,
                    style = MaterialTheme.typography.bodyLarge,
                )
                Text(
                    text = "Окно можно закрыть в трей: Windows-служба продолжит " +
                        "защищать соединение. Отключение VPN и выход из аккаунта " +
                        "доступны отдельно.",
                    color = dragonMuted,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The minimum height of 56dp sets a large click target while still letting the
                // button grow if its text needs more room.
                Button(
                    onClick = onContinue,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 56.dp),
                ) {
                    Text(text = "Продолжить")
                }
            }
        }
    }
}
