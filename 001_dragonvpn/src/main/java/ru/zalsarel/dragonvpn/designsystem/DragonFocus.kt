/*
 * Adds a keyboard focus ring: a focus listener flips a per-element flag, and the draw step paints
 * a 2dp onSurface outline over the content only while that flag is set.
 */
package ru.zalsarel.dragonvpn.designsystem

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/** Draws a rounded outline inside the element's bounds while it holds focus. */
fun Modifier.dragonKeyboardFocus(): Modifier = composed {
    // Inside composed, remember keeps one flag per modified element, so focusing one element does
    // not ring another.
    var focused by remember { mutableStateOf(false) }
    val color = MaterialTheme.colorScheme.onSurface

    onFocusChanged { focused = it.isFocused }
        .drawWithContent {
            // Content is drawn first so the ring sits on top of it.
            drawContent()
            if (focused) {
                val inset = 2.dp.toPx()
                // The rect is inset 2dp on each side and its size is clamped at zero, so an
                // element 3dp wide gets width 0 instead of -1dp.
                drawRoundRect(
                    color = color,
                    topLeft = Offset(inset, inset),
                    size = Size(
                        width = (size.width - inset * 2).coerceAtLeast(0f),
                        height = (size.height - inset * 2).coerceAtLeast(0f)
                    ),
                    cornerRadius = CornerRadius(14.dp.toPx()),
                    style = Stroke(width = 2.dp.toPx())
                )
            }
        }
}
