/*
 * Supplies shared page scaffolding and buttons: a full-screen gradient or a centred, width-capped
 * scrolling column to wrap page content, and filled and outlined buttons that share one height,
 * corner shape and icon gap so they match. Page colours come from dragonSurface and
 * dragonBackground.
 */
package ru.zalsarel.dragonvpn.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * AutoMirrored flips the arrow in right-to-left layouts, and the content description is what
 * screen readers announce.
 */
internal val backIconLambda: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
        contentDescription = "Назад"
    )
}

/**
 * The larger shape is for cards and the smaller one for controls; both action buttons below use
 * the smaller one.
 */
val dragonCardShape = RoundedCornerShape(dragonCardCornerRadius)
val dragonCardShapeSm = RoundedCornerShape(dragonControlCornerRadius)

/**
 * Flat dragonBackground fill; DragonPage paints it beneath its scrolling content.
 */
fun Modifier.dragonPageBackground(): Modifier = background(dragonBackground)

/**
 * The gradient runs from the surface colour at the top to the background at the bottom, so a
 * customized palette colours it too.
 */
@Composable
fun DragonGradientBackground(content: @Composable () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(dragonSurface, dragonBackground))),
    ) {
        content()
    }
}

/**
 * A scrolling page whose column is centred and capped at maxWidth.
 */
@Composable
fun DragonPage(
    maxWidth: Dp = DragonDesktopTokens.PageMaxWidth,
    verticalArrangement: Arrangement.Vertical = Arrangement.spacedBy(DragonDesktopTokens.CardGap),
    content: @Composable ColumnScope.() -> Unit,
) {
    // The Box fills the screen and scrolls, and TopCenter keeps the narrower column horizontally
    // centred and pinned to the top.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .dragonPageBackground()
            .verticalScroll(rememberScrollState()),
        contentAlignment = Alignment.TopCenter,
    ) {
        // widthIn comes before fillMaxWidth, so the column fills the width only up to maxWidth.
        // Padding comes after, so the inset falls inside that cap: in a 1400dp window the column
        // is 1080dp wide and its content 1032dp.
        Column(
            modifier = Modifier
                .widthIn(max = maxWidth)
                .fillMaxWidth()
                .padding(DragonDesktopTokens.PageInset),
            verticalArrangement = verticalArrangement,
            content = content,
        )
    }
}

/**
 * Filled button that shares height, shape and icon layout with SecondaryActionButton, so the two
 * line up side by side.
 */
@Composable
fun PrimaryActionButton(text: String, icon: ImageVector, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.height(dragonButtonHeight),
        shape = dragonCardShapeSm,
    ) {
        // The icon has no content description because the text next to it already labels the
        // button.
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(dragonControlGap))
        Text(text)
    }
}

/**
 * Outlined counterpart of PrimaryActionButton, for lower-emphasis actions.
 */
@Composable
fun SecondaryActionButton(text: String, icon: ImageVector, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.height(dragonButtonHeight),
        shape = dragonCardShapeSm,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(dragonControlGap))
        Text(text)
    }
}
