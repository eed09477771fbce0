/*
 * Renders a Compose setup screen for a home Wi‑Fi gateway: a header, a status panel built from a
 * gateway snapshot, optional notices, inputs for network name, password and upstream type, and one
 * primary action button. HomeGatewayScreen keeps local editable copies of the incoming settings
 * and derives its presentation through HomeGatewayPresentationFactory.from. It validates the
 * inputs on every recomposition and reports the chosen action and a settings object back through
 * onPrimaryAction. Cancelling a start is offered inside GatewayStatusPanel and sends the incoming
 * settings unchanged. Every other action goes through the bottom button and sends a copy carrying
 * the edits. GatewayNotice and upstreamLabel are small display helpers.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Router
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.zalsarel.dragonvpn.core.vpn.GatewaySettings
import ru.zalsarel.dragonvpn.core.vpn.GatewaySnapshot
import ru.zalsarel.dragonvpn.core.vpn.GatewayUpstreamKind
import ru.zalsarel.dragonvpn.designsystem.*

@Composable
internal fun HomeGatewayScreen(
    snapshot: GatewaySnapshot,
    settings: GatewaySettings,
    tunnelReady: Boolean,
    featureAvailable: Boolean = false,
    actionLoading: Boolean = false,
    actionError: String? = null,
    onPrimaryAction: (HomeGatewayPrimaryAction, GatewaySettings) -> Unit,
    onBack: (() -> Unit)? = null,
) {
    // Keying remember on the incoming value keeps the user's edits across recompositions but
    // resets them whenever the caller supplies a different settings.ssid, so unsaved edits are
    // discarded at that point.
    var ssid by remember(settings.ssid) { mutableStateOf(settings.ssid) }
    // A null stored password becomes an empty string here, so the settings copy built on submit
    // always carries a non-null password.
    var wifiPassword by remember(settings.wifiPassword) { mutableStateOf(settings.wifiPassword ?: "") }
    var upstreamPreference by remember(settings.preferredUpstream) {
        mutableStateOf(settings.preferredUpstream)
    }
    // This flag is not keyed on settings, so password visibility survives changes to the incoming
    // settings.
    var passwordVisible by remember { mutableStateOf(false) }
    // The presentation is rebuilt only when the snapshot or one of the two flags changes, not on
    // every keystroke.
    val presentation = remember(snapshot, featureAvailable, tunnelReady) {
        HomeGatewayPresentationFactory.from(snapshot, featureAvailable, tunnelReady)
    }
    // When the presentation's action is CancelStart, the action moves into the status panel and
    // the bottom button is hidden.
    val canCancelStart = presentation.action == HomeGatewayPrimaryAction.CancelStart
    // All inputs lock while the presentation shows progress or the caller reports an action in
    // flight, so settings cannot change under a running action.
    val inputsOperational = !presentation.showProgress && !actionLoading
    // Only a non-empty password of the wrong length counts as invalid here; an empty one is
    // handled by the field's error display and by canStartRuntime. Example: 5 characters is
    // invalid; 0 characters is not invalid but still blocks starting.
    val passwordInvalid = wifiPassword.isNotEmpty() && wifiPassword.length !in 8..63
    // Length is counted in Kotlin string characters and includes surrounding spaces, although the
    // submitted value is trimmed. Example: " home " has length 6 and passes, then is sent as
    // "home".
    val ssidInvalid = ssid.isBlank() || ssid.length > 32
    // Starting needs a valid name and a password actually in 8..63, which rules out the empty
    // password that passwordInvalid lets through.
    val canStartRuntime = !ssidInvalid &&
        !passwordInvalid &&
        wifiPassword.length in 8..63
    val tone = presentation.tone
    // Info and Neutral share the same accent, so they look alike apart from the panel text.
    val accent = when (tone) {
        HomeGatewayTone.Success -> dragonGreen
        HomeGatewayTone.Error -> dragonRose
        HomeGatewayTone.Warning -> dragonAmber
        HomeGatewayTone.Info -> dragonAction
        HomeGatewayTone.Neutral -> dragonAction
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .dragonPageBackground()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 32.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            if (onBack != null) {
                Button(
                    onClick = onBack,
                    shape = dragonCardShapeSm,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = dragonSurfaceSoft,
                        contentColor = dragonText,
                    ),
                ) { Text("Назад") }
            }
            Column(Modifier.weight(1f)) {
                Text("Lumen Link", color = dragonText, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    text = "Домашний Wi-Fi через защищённое соединение",
                    color = dragonMuted,
                    fontSize = 13.sp,
                )
            }
            Icon(
                Icons.Outlined.Router,
                contentDescription = null,
                tint = dragonAction,
                modifier = Modifier.size(28.dp),
            )
        }

        // The panel gets a cancel callback only when the action is CancelStart and the
        // presentation enables it; null hides the cancel button. The callback sends the original
        // settings, not the edited fields.
        GatewayStatusPanel(
            presentation = presentation,
            accent = accent,
            onCancelStart = if (canCancelStart && presentation.actionEnabled) {
                { onPrimaryAction(HomeGatewayPrimaryAction.CancelStart, settings) }
            } else {
                null
            },
        )

        // The release notice appears only when the presentation carries one.
        presentation.releaseNotice?.let { notice ->
            GatewayNotice(
                title = "Функция ещё не включена в этом выпуске",
                message = notice,
                tone = dragonAmber,
            )
        }

        // A caller-supplied error message is shown as its own notice, separate from the status
        // panel.
        actionError?.let { error ->
            GatewayNotice(
                title = "Не удалось выполнить действие",
                message = error,
                tone = dragonRose,
            )
        }

        Text("Первичная настройка", color = dragonText, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Text(
            text = "Компьютер остаётся подключён к интернету по Ethernet или Wi-Fi и создаёт отдельную сеть для телевизора.",
            color = dragonMuted,
            fontSize = 12.sp,
        )

        OutlinedTextField(
            value = ssid,
            // One character over the limit is kept so the length error can be shown.
            onValueChange = { ssid = it.take(33) },
            modifier = Modifier.fillMaxWidth(),
            enabled = inputsOperational,
            label = { Text("Имя сети") },
            supportingText = {
                Text(
                    text = when {
                        // The blank check comes first, so a whitespace-only name reports the
                        // missing name rather than a length problem.
                        ssid.isBlank() -> "Укажите название сети."
                        ssid.length > 32 -> "Не более 32 символов."
                        else -> "Именно эту сеть выберите на телевизоре. До 32 символов."
                    },
                    color = if (ssidInvalid) dragonRose else dragonMuted,
                )
            },
            isError = ssidInvalid,
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.None,
                autoCorrect = false,
            ),
            singleLine = true,
            shape = dragonCardShapeSm,
        )

        OutlinedTextField(
            value = wifiPassword,
            onValueChange = { wifiPassword = it.take(63) },
            modifier = Modifier.fillMaxWidth(),
            enabled = inputsOperational,
            label = { Text("Пароль") },
            trailingIcon = {
                IconButton(onClick = { passwordVisible = !passwordVisible }) {
                    Icon(
                        imageVector = if (passwordVisible) {
                            Icons.Outlined.VisibilityOff
                        } else {
                            Icons.Outlined.Visibility
                        },
                        contentDescription = if (passwordVisible) {
                            "Скрыть пароль"
                        } else {
                            "Показать пароль"
                        },
                        tint = dragonMuted,
                    )
                }
            },
            supportingText = {
                Text(
                    text = if (passwordInvalid || wifiPassword.isEmpty()) {
                        "Задайте пароль длиной от 8 до 63 символов."
                    } else {
                        "Пароль нужен, чтобы подключить телевизор и другие устройства."
                    },
                    color = if (passwordInvalid || wifiPassword.isEmpty()) dragonRose else dragonMuted,
                )
            },
            isError = passwordInvalid || wifiPassword.isEmpty(),
            visualTransformation = if (passwordVisible) {
                VisualTransformation.None
            } else {
                PasswordVisualTransformation()
            },
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.None,
                autoCorrect = false,
            ),
            singleLine = true,
            shape = dragonCardShapeSm,
        )

        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                "Как компьютер подключён к интернету",
                color = dragonText,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // One chip is created per enum entry, and tapping a chip only changes local state
                // until the primary action is submitted.
                GatewayUpstreamKind.entries.forEach { option ->
                    FilterChip(
                        selected = upstreamPreference == option,
                        onClick = { upstreamPreference = option },
                        label = { Text(upstreamLabel(option)) },
                        enabled = inputsOperational,
                    )
                }
            }
            Text(
                text = "Если интернет приходит по Wi-Fi, некоторым компьютерам нужен второй USB Wi-Fi адаптер для раздачи. Сначала будет проверена совместимость.",
                color = dragonMuted,
                fontSize = 12.sp,
            )
        }

        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = dragonCardShapeSm,
            color = dragonSurface,
            border = BorderStroke(1.dp, dragonAction.copy(alpha = 0.16f)),
        ) {
            Column(
                modifier = Modifier.padding(13.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                Text("Что будет дальше", color = dragonText, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                // Steps are numbered from the list index plus one, so reordering the list
                // renumbers them.
                listOf(
                    "Проверим компьютер и найдём адаптер для раздачи Wi-Fi.",
                    "Запустим защищённый коннектор Lumen Link.",
                    "Если всё готово, появится имя сети и пароль для телевизора.",
                ).forEachIndexed { index, item ->
                    Text("${index + 1}. $item", color = dragonMuted, fontSize = 12.5.sp, lineHeight = 17.sp)
                }
            }
        }

        // The bottom button is hidden for CancelStart, which lives in the status panel, and for
        // None.
        if (!canCancelStart && presentation.action != HomeGatewayPrimaryAction.None) {
            // Disable skips input validation, so the gateway can be turned off even with an empty
            // password. Every other action needs canStartRuntime. Example: action Disable, empty
            // password, actionEnabled true, not loading → enabled.
            val primaryEnabled = presentation.actionEnabled &&
                !actionLoading &&
                !presentation.showProgress &&
                (presentation.action == HomeGatewayPrimaryAction.Disable || canStartRuntime)
            Button(
                onClick = {
                    val updated = settings.copy(
                        ssid = ssid.trim(),
                        wifiPassword = wifiPassword,
                        preferredUpstream = upstreamPreference,
                        configured = true,
                    )
                    onPrimaryAction(presentation.action, updated)
                },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                enabled = primaryEnabled,
                shape = dragonCardShapeSm,
                colors = ButtonDefaults.buttonColors(
                    containerColor = dragonAction,
                    contentColor = MaterialTheme.colorScheme.onPrimary,
                    disabledContainerColor = dragonAction.copy(alpha = 0.18f),
                    disabledContentColor = dragonMuted,
                ),
            ) {
                // The spinner only shows inside a button that is already disabled, because
                // actionLoading also makes primaryEnabled false.
                if (actionLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(17.dp),
                        color = dragonText,
                        strokeWidth = 2.dp,
                    )
                    Spacer(Modifier.width(9.dp))
                }
                Text(presentation.actionLabel, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
        }

        Text(
            text = "Требуется Windows 10 или 11 и Wi-Fi адаптер с поддержкой мобильной точки доступа.",
            color = dragonSubtle,
            fontSize = 12.sp,
        )
    }
}

/**
 * Draws the status card tinted by the accent at low alpha. The icon is picked by tone, with
 * Warning, Info and Neutral all sharing the info icon. A cancel button appears only when a
 * callback is given, labelled with the presentation's action label.
 */
@Composable
private fun GatewayStatusPanel(
    presentation: HomeGatewayPresentation,
    accent: Color,
    onCancelStart: (() -> Unit)?,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = accent.copy(alpha = 0.07f),
        border = BorderStroke(1.dp, accent.copy(alpha = 0.24f)),
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Icon(
                when (presentation.tone) {
                    HomeGatewayTone.Success -> Icons.Outlined.CheckCircle
                    HomeGatewayTone.Error -> Icons.Outlined.ErrorOutline
                    else -> Icons.Outlined.Info
                },
                contentDescription = null,
                modifier = Modifier.size(19.dp),
                tint = accent,
            )
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(presentation.title, color = dragonText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text(
                    presentation.badge,
                    color = accent,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // The status message is selectable so its text, such as an error detail, can be
                // copied.
                SelectionContainer {
                    Text(
                        presentation.message,
                        color = dragonMuted,
                        fontSize = 12.sp,
                    )
                }
                if (onCancelStart != null) {
                    OutlinedButton(
                        onClick = onCancelStart,
                        shape = dragonCardShapeSm,
                        modifier = Modifier.padding(top = 4.dp),
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = dragonAction,
                        ),
                        border = BorderStroke(1.dp, dragonAction.copy(alpha = 0.50f)),
                    ) {
                        Text(
                            presentation.actionLabel,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
            // A small spinner sits at the trailing edge while the presentation reports progress,
            // independent of the caller's actionLoading flag.
            if (presentation.showProgress) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = accent,
                    strokeWidth = 2.dp,
                )
            }
        }
    }
}

/**
 * Draws a titled message card whose title colour, background and border all come from the single
 * tone colour.
 */
@Composable
private fun GatewayNotice(
    title: String,
    message: String,
    tone: Color,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = dragonCardShapeSm,
        color = tone.copy(alpha = 0.07f),
        border = BorderStroke(1.dp, tone.copy(alpha = 0.24f)),
    ) {
        Column(
            modifier = Modifier.padding(13.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(title, color = tone, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Text(
                message,
                color = dragonMuted,
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * The when is exhaustive over the enum, so adding a GatewayUpstreamKind entry fails to compile
 * until it gets a label here.
 */
private fun upstreamLabel(kind: GatewayUpstreamKind): String = when (kind) {
    GatewayUpstreamKind.Automatic -> "Автоматически"
    GatewayUpstreamKind.Ethernet -> "Ethernet"
    GatewayUpstreamKind.Wifi -> "Wi-Fi"
}
