/*
 * Holds the home screen's fixed pieces of UI as composable lambdas stored in vals of one object,
 * so each lambda is created once and the same instance is reused wherever it is passed. The pieces
 * are icons, button labels, the search placeholder and a loading skeleton row. None of them takes
 * parameters or reads state. Colors come from the design system's dragonGold and dragonMuted.
 * Lambdas with a RowScope receiver can only be invoked inside a RowScope.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.zalsarel.dragonvpn.designsystem.dragonGold
import ru.zalsarel.dragonvpn.designsystem.dragonMuted

/**
 * Composable singletons used by the home screen.
 */
object ComposableSingletonsHomeScreen {
  /**
   * Unlike the star and search icons, this one has a content description ("Refresh"), so screen
   * readers announce it.
   */
  internal val refreshIconContent: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Outlined.Refresh,
      contentDescription = "Обновить",
      modifier = Modifier.size(18.dp),
      tint = dragonMuted,
    )
  }

  /**
   * Padding comes before size, so the 10dp sits outside the 18dp icon and the whole thing takes a
   * 38dp square.
   */
  internal val favoriteIconContent: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Outlined.Star,
      contentDescription = null,
      modifier = Modifier
          .padding(all = 10.dp)
          .size(18.dp),
      tint = dragonGold,
    )
  }

  /**
   * The RowScope receiver means the caller must invoke this from a Row-based content slot.
   */
  internal val activateButtonContent: @Composable RowScope.() -> Unit = {
    Text(
      text = "Активировать",
      fontSize = 13.sp,
      fontWeight = FontWeight.Bold,
    )
  }

  /**
   * The placeholder reads "Search by country, city or server" at 12sp. It has no explicit color,
   * so it takes the color its caller provides.
   */
  internal val searchPlaceholderContent: @Composable () -> Unit = {
    Text(
      text = "Поиск по стране, городу или серверу",
      fontSize = 12.sp,
    )
  }

  internal val searchIconContent: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Outlined.Search,
      contentDescription = null,
      modifier = Modifier.size(18.dp),
    )
  }

  internal val openServersButtonContent: @Composable RowScope.() -> Unit = {
    Text(
      text = "Открыть полный список серверов",
      color = dragonGold,
      fontWeight = FontWeight.SemiBold,
    )
  }

  // Loading placeholder row: icon square and two text bars
  internal val loadingServerRowContent: @Composable () -> Unit = {
    Row(
      modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // A 36dp rounded square at 6% white opacity stands in for the server's icon.
      Box(
        modifier = Modifier
            .size(36.dp)
            .clip(shape = RoundedCornerShape(10.dp))
            .background(color = Color.White.copy(alpha = 0.06f)),
      )
      // Adds a 10dp gap between the icon square and the text bars.
      Spacer(modifier = Modifier.width(10.dp))
      // weight(1f) uses the enclosing Row's scope, so the column gets the width left after the
      // 36dp square and the 10dp spacer.
      Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        // This bar is 55% of the column's width, so a 200dp column gives a 110dp bar. The 999dp
        // corner radius is clamped to half the height, which rounds both ends fully.
        Box(
          modifier = Modifier
              .fillMaxWidth(0.55f)
              .height(12.dp)
              .clip(shape = RoundedCornerShape(999.dp))
              .background(color = Color.White.copy(alpha = 0.06f)),
        )
        // The second bar is shorter (35%) and thinner (10dp), the way a secondary text line would
        // be.
        Box(
          modifier = Modifier
              .fillMaxWidth(0.35f)
              .height(10.dp)
              .clip(shape = RoundedCornerShape(999.dp))
              .background(color = Color.White.copy(alpha = 0.06f)),
        )
      }
    }
  }
}
