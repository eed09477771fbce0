/*
 * Renders an editor for a DesktopAppearance value without ever changing that value itself. Every
 * control builds a modified copy through nested `copy` calls and hands it to `onChange`, so the
 * caller owns storage and must pass the result back in as `value` for the screen to update. The
 * custom-shape canvas is the exception: during a drag it builds a local point list and commits it
 * once, when the drag ends. Colour fields keep their raw text locally and report only complete hex
 * codes.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import ru.zalsarel.dragonvpn.core.storage.DesktopAppearance
import ru.zalsarel.dragonvpn.designsystem.DragonDesktopTokens
import ru.zalsarel.dragonvpn.designsystem.DragonMandala
import ru.zalsarel.dragonvpn.designsystem.DragonPage
import ru.zalsarel.dragonvpn.designsystem.MandalaColor
import ru.zalsarel.dragonvpn.designsystem.MandalaConstants
import ru.zalsarel.dragonvpn.designsystem.MandalaMotionMode
import ru.zalsarel.dragonvpn.designsystem.MandalaShape
import ru.zalsarel.dragonvpn.designsystem.dragonMuted
import ru.zalsarel.dragonvpn.designsystem.dragonSurface
import ru.zalsarel.dragonvpn.designsystem.toColor

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AppearanceScreen(value: DesktopAppearance, onChange: (DesktopAppearance) -> Unit) {
    DragonPage(maxWidth = DragonDesktopTokens.ReadingMaxWidth, verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text("Дизайн", style = MaterialTheme.typography.headlineMedium)
        Text("Настройка мандалы и темы", color = dragonMuted)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The preview reads `value.motionEnabled` and `value.mandala` directly, so it shows
            // each change as soon as the caller feeds the new value back.
            DragonMandala(Modifier.size(190.dp), true, motionEnabled = value.motionEnabled, settings = value.mandala)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Предпросмотр", style = MaterialTheme.typography.titleMedium)
                Text("Параметры сохраняются на этом компьютере. Анимация на главной следует состоянию VPN.", color = dragonMuted)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Toggling replaces only `motionEnabled`; the mandala settings are carried
                    // over unchanged by `copy`.
                    Switch(checked = value.motionEnabled, onCheckedChange = { onChange(value.copy(motionEnabled = it)) })
                    Spacer(Modifier.width(8.dp)); Text("Анимации")
                }
            }
        }
        Text("Форма", style = MaterialTheme.typography.titleMedium)
        // Labels are matched to `MandalaShape.entries` by position, so this list needs at least as
        // many entries as the enum, in the enum's declaration order; a shorter list makes
        // `labels[index]` throw.
        val labels = listOf("Выключена", "Медуза", "Круг", "Треугольник", "Квадрат", "Спираль", "Своя форма")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            MandalaShape.entries.forEachIndexed { index, option ->
                FilterChip(selected = value.mandala.shape == option, onClick = { onChange(value.copy(mandala = value.mandala.copy(shape = option))) }, label = { Text(labels[index]) })
            }
        }
        // Stored `customShapePoints` are kept when another shape is chosen; only this editor is
        // hidden.
        if (value.mandala.shape == MandalaShape.CUSTOM) {
            Text("Нарисуйте форму мышью", style = MaterialTheme.typography.titleSmall)
            // Keyed on the stored list, so when a new list arrives from the caller (after a drag
            // commit, Clear or Reset), the holder is rebuilt from it. That also restarts
            // `pointerInput`, because the holder is its key.
            val points = remember(value.mandala.customShapePoints) { mutableStateOf(value.mandala.customShapePoints) }
            // pointerInput restarts its block only when the points holder changes. Without these
            // holders, onDragEnd would commit against a stale value and onChange.
            val latestValue = rememberUpdatedState(value)
            val latestOnChange = rememberUpdatedState(onChange)
            // Each drag start replaces the whole stroke with one point rather than appending to
            // it, so the committed shape is always the most recent single stroke.
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(180.dp)
                    .background(dragonSurface)
                    .pointerInput(points) {
                        // Points are stored relative to the canvas size (0..1)
                        detectDragGestures(
                            onDragStart = { start ->
                                points.value = listOf(Offset(start.x / size.width, start.y / size.height))
                            },
                            onDrag = { change, _ ->
                                points.value = points.value +
                                    Offset(change.position.x / size.width, change.position.y / size.height)
                            },
                            onDragEnd = {
                                latestOnChange.value(
                                    latestValue.value.copy(
                                        mandala = latestValue.value.mandala.copy(customShapePoints = points.value),
                                    ),
                                )
                            },
                        )
                    },
            ) {
                // An empty list draws nothing; a one-point list only calls `moveTo`, so nothing
                // visible is stroked.
                if (points.value.isNotEmpty()) {
                    val path = Path()
                    // Normalised points are scaled by the current canvas size. For example, the
                    // point (0.5, 0.25) on a 400×180 px canvas maps to (200, 45), so the shape
                    // follows the canvas through resizes.
                    points.value.forEachIndexed { index, point ->
                        if (index == 0) path.moveTo(point.x * size.width, point.y * size.height)
                        else path.lineTo(point.x * size.width, point.y * size.height)
                    }
                    // The stroke uses the selected mandala colour, and 3.dp is converted to pixels
                    // for the current density.
                    drawPath(
                        path = path,
                        color = value.mandala.color.toColor(),
                        style = Stroke(width = 3.dp.toPx()),
                    )
                }
            }
            // Clearing commits an empty list through `onChange`; the local points reset only when
            // that list comes back as `value`, through the `remember` key.
            TextButton(
                onClick = { onChange(value.copy(mandala = value.mandala.copy(customShapePoints = emptyList()))) },
            ) { Text("Очистить") }
        }
        Text("Цвет мандалы", style = MaterialTheme.typography.titleMedium)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Chips come straight from `MandalaColor.entries` and use each entry's own
            // `displayName` and swatch colour, so no separate label list has to stay in sync.
            MandalaColor.entries.forEach { color ->
                FilterChip(selected = value.mandala.color == color, onClick = { onChange(value.copy(mandala = value.mandala.copy(color = color))) }, label = { Text(color.displayName) }, leadingIcon = { Box(Modifier.size(12.dp).background(color.toColor(), MaterialTheme.shapes.small)) })
            }
        }
        Text("Движение", style = MaterialTheme.typography.titleMedium)
        // Same positional rule as the shape labels: this list must cover every `MandalaMotionMode`
        // entry, in declaration order.
        val motionLabels = listOf("Вращение", "Отскок", "Полёт", "Пульсация", "Орбита")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            MandalaMotionMode.entries.forEachIndexed { index, mode ->
                FilterChip(selected = value.mandala.motionMode == mode, onClick = { onChange(value.copy(mandala = value.mandala.copy(motionMode = mode))) }, label = { Text(motionLabels[index]) })
            }
        }
        // The format uses the default locale, so the decimal separator can be a comma.
        Text("Скорость: ${"%.1f".format(value.mandala.animationSpeed)}", style = MaterialTheme.typography.titleMedium)
        // `onValueChange` fires on every step of a drag, so the caller gets a stream of updates
        // rather than a single one on release.
        Slider(value = value.mandala.animationSpeed, onValueChange = { onChange(value.copy(mandala = value.mandala.copy(animationSpeed = it))) }, valueRange = MandalaConstants.MIN_SPEED..MandalaConstants.MAX_SPEED)
        HorizontalDivider()
        Text("Цвета приложения", style = MaterialTheme.typography.titleMedium)
        Text("Укажите цвет в формате #RRGGBB. Изменения применяются ко всем разделам.", color = dragonMuted)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Any colour edit also sets `isCustomized = true`; none of these fields ever clears
            // that flag.
            AppearanceColorField("Акцент", value.colors.accentArgb) { onChange(value.copy(colors = value.colors.copy(accentArgb = it, isCustomized = true))) }
            AppearanceColorField("Фон", value.colors.backgroundArgb) { onChange(value.copy(colors = value.colors.copy(backgroundArgb = it, isCustomized = true))) }
            AppearanceColorField("Поверхности", value.colors.surfaceArgb) { onChange(value.copy(colors = value.colors.copy(surfaceArgb = it, isCustomized = true))) }
            AppearanceColorField("Текст", value.colors.textArgb) { onChange(value.copy(colors = value.colors.copy(textArgb = it, isCustomized = true))) }
        }
        // A default-constructed DesktopAppearance replaces every field at once: mandala settings,
        // motion and colours.
        TextButton(onClick = { onChange(DesktopAppearance()) }) { Text("Сбросить") }
    }
}

/**
 * Keeps the typed text apart from the committed colour so that incomplete input can be edited
 * without reaching the caller.
 */
@Composable
private fun AppearanceColorField(label: String, argb: Int, onChange: (Int) -> Unit) {
    // Shows only the low 24 bits as six uppercase hex digits and drops alpha; 0xFF1E88E5 appears
    // as "#1E88E5". Keyed on `argb`, so when the caller echoes a new colour back, the text resets
    // to this canonical form and lowercase input becomes uppercase.
    val input = remember(argb) { mutableStateOf("#%06X".format(argb and 0xFFFFFF)) }
    // `matches` requires the whole string to fit, so "#1E8" or "#1E88E5F" is kept on screen and
    // flagged as an error but never sent.
    val valid = Regex("#[0-9a-fA-F]{6}").matches(input.value)
    OutlinedTextField(
        value = input.value,
        onValueChange = {
            input.value = it
            if (Regex("#[0-9a-fA-F]{6}").matches(it)) {
                // The six digits are parsed as a Long because the alpha mask 0xFF000000 is larger
                // than Int.MAX_VALUE. For example, "#1E88E5" becomes 0xFF1E88E5, which `toInt`
                // turns into -14776091, an opaque ARGB Int.
                onChange((0xFF000000L or it.drop(1).toLong(16)).toInt())
            }
        },
        modifier = Modifier.width(190.dp),
        label = { Text(label) },
        isError = !valid,
        singleLine = true,
    )
}
