/*
 * Holds fixed composable lambdas for the servers screen: the search field's placeholder text and
 * icon, a loading grid tile and a loading list row. Keeping them as vals on one object lets
 * callers pass the same lambda instances on every recomposition. The objects share no state, and
 * no call order is needed.
 */
@file:Suppress("FunctionName", "LongMethod")

package ru.zalsarel.dragonvpn.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.zalsarel.dragonvpn.designsystem.dragonText

internal object ComposableSingletonsServersScreen {
  val searchPlaceholderContent: @Composable() () -> Unit = @Composable {
    Text(text = "Поиск по стране, городу или серверу", fontSize = 12.sp)
  }

  val searchIconContent: @Composable() () -> Unit = @Composable {
    // A null contentDescription marks the icon as decorative, so accessibility services skip it.
    Icon(imageVector = Icons.Outlined.Search, contentDescription = null, modifier = Modifier.size(18.dp))
  }

  /**
   * The index is ignored, so every loading tile is the same ServerTileSkeleton.
   */
  val loadingTileItemContent: @Composable() LazyGridItemScope.(index: Int) -> Unit = @Composable { it: Int ->
    ServerTileSkeleton()
  }

  // Skeleton placeholder for a server list row
  val loadingServerRowContent: @Composable() () -> Unit = @Composable {
    // The placeholder shape is a leading square, two text bars and a trailing dot, all inside 14dp
    // padding.
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(14.dp)) {
      // Every shape uses dragonText at 0.06 alpha, so all placeholder blocks share one faint tint.
      Box(modifier = Modifier.size(44.dp).clip(RoundedCornerShape(12.dp)).background(color = dragonText.copy(alpha = 0.06f)))
      Spacer(modifier = Modifier.width(12.0.dp))
      // weight(1f) gives the column all leftover row width, which pushes the circle to the row's
      // end.
      Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(8.0.dp)) {
        // A 999dp corner radius is far more than half the 12dp height, so the clip gives a pill
        // with fully rounded ends.
        Box(modifier = Modifier.fillMaxWidth(0.48f).height(12.dp).clip(RoundedCornerShape(999.dp)).background(color = dragonText.copy(alpha = 0.06f)))
        // At 0.62 against 0.48 of the column width, the second bar is longer, so the two lines are
        // not equal in length.
        Box(modifier = Modifier.fillMaxWidth(0.62f).height(10.dp).clip(RoundedCornerShape(999.dp)).background(color = dragonText.copy(alpha = 0.06f)))
      }
      Box(modifier = Modifier.size(18.dp).clip(CircleShape).background(color = dragonText.copy(alpha = 0.06f)))
    }
  }
}
