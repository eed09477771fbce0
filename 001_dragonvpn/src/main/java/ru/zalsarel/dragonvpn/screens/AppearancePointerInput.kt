/*
 * Records a drag as a path of points scaled to the 0..1 range of the input area, storing it in the
 * mandala's custom shape only when the drag ends. The state holders are read at event time, so the
 * newest callback and appearance are always used.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import ru.zalsarel.dragonvpn.core.storage.DesktopAppearance

// Records the drag path as points normalized to the input area and stores it in the mandala settings when the drag ends.
internal suspend fun PointerInputScope.observeAppearanceDrag(
    points: MutableState<List<Offset>>,
    latestOnChange: State<(DesktopAppearance) -> Unit>,
    latestValue: State<DesktopAppearance>,
) {
    // A new drag replaces the path with its start point, and moves append clamped points. For
    // example, a touch at (540, 300) in a 1080×600 area becomes (0.5, 0.5). Because take(2_000)
    // keeps the first 2000 points, movement after that is dropped.
    detectDragGestures(
        onDragStart = { offset ->
            points.value = listOf(Offset(offset.x / size.width, offset.y / size.height))
        },
        onDragEnd = {
            latestOnChange.value.invoke(
                latestValue.value.copy(
                    mandala = latestValue.value.mandala.copy(customShapePoints = points.value),
                ),
            )
        },
        onDrag = { change, _ ->
            change.consume()
            points.value =
                (
                    points.value +
                        Offset(
                            x = (change.position.x / size.width).coerceIn(0f, 1f),
                            y = (change.position.y / size.height).coerceIn(0f, 1f),
                        )
                    ).take(2_000)
        },
    )
}
