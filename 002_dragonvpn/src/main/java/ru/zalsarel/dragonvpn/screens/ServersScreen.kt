/*
 * Lets the user search, filter and pick a VPN server from a list supplied by the caller, and shows
 * loading, error and empty states. ServersScreen holds the search text, the chosen filter chip and
 * the id of any selection in progress. From these it derives a sorted list that is shown as a grid
 * of ServerTile cards, or as ServerTileSkeleton placeholders during the first load. Picking a tile
 * runs the caller's suspend onSelectServer in the given scope and leaves the screen through onBack
 * only on success. The ping and load helpers at the end decide which ping values count, plus the
 * quality labels and colours on each tile.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.zalsarel.dragonvpn.core.servers.FlagAvatar
import ru.zalsarel.dragonvpn.core.servers.ServerPresentation
import ru.zalsarel.dragonvpn.designsystem.dragonAmber
import ru.zalsarel.dragonvpn.designsystem.dragonBackground
import ru.zalsarel.dragonvpn.designsystem.dragonGold
import ru.zalsarel.dragonvpn.designsystem.dragonGreen
import ru.zalsarel.dragonvpn.designsystem.dragonMuted
import ru.zalsarel.dragonvpn.designsystem.dragonRose
import ru.zalsarel.dragonvpn.designsystem.dragonSubtle
import ru.zalsarel.dragonvpn.designsystem.dragonSurface
import ru.zalsarel.dragonvpn.designsystem.dragonText
import ru.zalsarel.dragonvpn.domain.models.VpnServer

/**
 * Stateless toward its data: servers, favourites, recents, loading and error come from the caller,
 * and changes go back only through the callbacks. Only the search text, the filter and the
 * in-flight selection live here, and each is kept with remember.
 */
@Composable
fun ServersScreen(
    servers: List<VpnServer>,
    loading: Boolean,
    error: String?,
    scope: CoroutineScope,
    favoriteServerIds: Set<Long>,
    recentServerIds: List<Long>,
    onToggleFavorite: (Long) -> Unit,
    onRefresh: () -> Unit,
    onSelectServer: suspend (Long) -> Result<Unit>,
    onBack: () -> Unit
) {
    // Non-null while a selection request runs. It disables every tile and the refresh button, so
    // only one request can be in flight.
    var selectingServerId by remember { mutableStateOf<Long?>(null) }
    var query by remember { mutableStateOf("") }
    // ServerFilter is defined elsewhere. Here it is used as exactly four cases, one per chip
    // below.
    var filter by remember { mutableStateOf(ServerFilter.All) }
    // The list is recomputed only when one of these five keys changes. Tiles recompose on other
    // state changes without refiltering or resorting.
    val filteredServers = remember(servers, query, favoriteServerIds, recentServerIds, filter) {
        // Runs the chip filter, then the text search, then a sort. Favourites come first, then the
        // currently selected server, then recommended ones, then lowest valid ping, then name. For
        // example, a non-favourite selected server with ping 200 ranks after a favourite with ping
        // 900. Among two plain servers with pings 40 and 2000, the 40 comes first: 2000 is out of
        // range and sorts as Int.MAX_VALUE.
        servers
            .filter { server ->
                when (filter) {
                    ServerFilter.All -> true
                    ServerFilter.Favorites -> server.id in favoriteServerIds
                    // Recent is only a membership test. The sort below does not use the order of
                    // recentServerIds, so recents are not shown newest first.
                    ServerFilter.Recent -> server.id in recentServerIds
                    ServerFilter.Recommended -> server.recommended
                }
            }
            .filter { server ->
                if (query.isBlank()) return@filter true
                // The search also matches the display title and country name from
                // ServerPresentation. A query can therefore hit text that is not in the raw server
                // fields.
                val display = ServerPresentation.displayInfo(server)
                // A server matches if any one of these five strings contains the query, ignoring
                // case. A blank query keeps every server.
                listOf(display.title, display.countryName, server.name, server.city, server.country)
                    .any { value -> value.contains(query, ignoreCase = true) }
            }
            .sortedWith(
                compareByDescending<VpnServer> { it.id in favoriteServerIds }
                    .thenByDescending { it.selected }
                    .thenByDescending { it.recommended }
                    .thenBy { normalizedPing(it.pingMs) ?: Int.MAX_VALUE }
                    .thenBy { it.name }
            )
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(dragonBackground)
            .padding(horizontal = 32.dp, vertical = 28.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column {
                Text(
                    text = "Серверы",
                    color = dragonText,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Black
                )
                // Subtitle priority: the first-load message wins over the saving message, and the
                // count of filtered servers shows otherwise. The count reflects the active filter
                // and query, not the total.
                Text(
                    text = when {
                        // Treated as the first load only when nothing is loaded yet. A refresh
                        // with servers already present keeps the current list and count on screen.
                        loading && servers.isEmpty() -> "Обновляем список серверов"
                        selectingServerId != null -> "Сохраняем выбранный сервер"
                        else -> "${filteredServers.size} доступно"
                    },
                    color = dragonMuted,
                    fontSize = 13.sp
                )
            }
            Spacer(Modifier.weight(1f))
            // Refresh is blocked during a selection, so the list cannot be reloaded under a
            // pending request.
            IconButton(
                onClick = onRefresh,
                enabled = selectingServerId == null
            ) {
                // Shows the spinner in place of the refresh icon under the same first-load
                // condition used for the subtitle and the skeleton grid.
                if (loading && servers.isEmpty()) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = dragonGold,
                        strokeWidth = 2.dp
                    )
                } else {
                    Icon(
                        imageVector = Icons.Outlined.Refresh,
                        contentDescription = "Обновить серверы",
                        tint = dragonMuted
                    )
                }
            }
        }
        Spacer(Modifier.height(18.dp))
        // Each keystroke updates query, which is a key of the remembered list, so the grid
        // refilters as the user types.
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Поиск сервера", color = dragonMuted) },
            leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null, tint = dragonMuted) },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = dragonSurface,
                unfocusedContainerColor = dragonSurface,
                focusedBorderColor = dragonGold,
                unfocusedBorderColor = Color.White.copy(alpha = 0.08f)
            )
        )
        Spacer(Modifier.height(12.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            ServerFilterChip(
                label = "Все",
                selected = filter == ServerFilter.All,
                onClick = { filter = ServerFilter.All }
            )
            ServerFilterChip(
                label = "Избранные",
                selected = filter == ServerFilter.Favorites,
                onClick = { filter = ServerFilter.Favorites }
            )
            ServerFilterChip(
                label = "Недавние",
                selected = filter == ServerFilter.Recent,
                onClick = { filter = ServerFilter.Recent }
            )
            ServerFilterChip(
                label = "Рекомендуем",
                selected = filter == ServerFilter.Recommended,
                onClick = { filter = ServerFilter.Recommended }
            )
        }

        // The caller's error text appears above the grid but does not replace it, so servers
        // already loaded remain selectable.
        if (error != null) {
            Spacer(Modifier.height(16.dp))
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = dragonRose.copy(alpha = 0.12f),
                border = BorderStroke(1.dp, dragonRose.copy(alpha = 0.24f))
            ) {
                Text(
                    text = error,
                    modifier = Modifier.padding(12.dp),
                    color = dragonRose,
                    fontSize = 12.sp
                )
            }
        }
        Spacer(Modifier.height(18.dp))

        // Six skeleton tiles are shown only when loading with an empty list. The empty-results
        // message is therefore never shown during the first load.
        if (loading && servers.isEmpty()) {
            LazyVerticalGrid(
                columns = GridCells.Adaptive(280.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                items(6) {
                    ServerTileSkeleton()
                }
            }
        } else if (filteredServers.isEmpty()) {
            // Reached when the list is loaded but the filter or query removed every server, or
            // when the caller passed an empty list while not loading.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 24.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "Ничего не найдено. Попробуйте другой запрос.",
                    color = dragonMuted,
                    fontSize = 13.sp
                )
            }
        } else {
            LazyVerticalGrid(
                columns = GridCells.Adaptive(280.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Server ids serve as lazy grid keys, which Compose requires to be unique. Each
                // server in the list must have a distinct id.
                items(filteredServers, key = { it.id }) { server ->
                    ServerTile(
                        server = server,
                        isFavorite = server.id in favoriteServerIds,
                        enabled = selectingServerId == null,
                        onToggleFavorite = {
                            onToggleFavorite(server.id)
                        },
                        onSelect = {
                            if (server.isActive && selectingServerId == null) {
                                // Set before the coroutine starts, so a second tap in the same
                                // frame sees a non-null id and is ignored by the guard above.
                                selectingServerId = server.id
                                scope.launch {
                                    // On success the id is not cleared, because onBack is expected
                                    // to leave this screen. On failure only the lock is released,
                                    // which re-enables the tiles so the user can try again.
                                    onSelectServer(server.id)
                                        .onSuccess { onBack() }
                                        .onFailure {
                                            selectingServerId = null
                                        }
                                }
                            }
                        }
                    )
                }
            }
        }
    }
}

/**
 * A pill-shaped toggle. Selected chips get gold fill, border and text with semibold weight;
 * unselected ones use the surface colour and a faint white border.
 */
@Composable
private fun ServerFilterChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    // A 999.dp corner radius is larger than half the chip's height, so the ends render fully
    // rounded whatever the label length.
    val shape = RoundedCornerShape(999.dp)
    Surface(
        onClick = onClick,
        shape = shape,
        color = if (selected) dragonGold.copy(alpha = 0.12f) else dragonSurface,
        border = BorderStroke(
            1.dp,
            if (selected) dragonGold.copy(alpha = 0.35f) else Color.White.copy(alpha = 0.08f)
        )
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            color = if (selected) dragonGold else dragonMuted,
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium
        )
    }
}

/**
 * One server card: flag, title, ping and load line, a favourite star and, for the selected server,
 * a check mark. Tapping the card calls onSelect only when the server is active and the screen
 * allows selection.
 */
@Composable
private fun ServerTile(
    server: VpnServer,
    isFavorite: Boolean,
    enabled: Boolean,
    onToggleFavorite: () -> Unit,
    onSelect: () -> Unit
) {
    // Display info is recomputed only when the server value changes, not on every recomposition of
    // the tile.
    val display = remember(server) { ServerPresentation.displayInfo(server) }
    // Ping outside 5..1500 becomes null, so the tile shows the measuring text instead of a number.
    val ping = normalizedPing(server.pingMs)
    val selected = server.selected
    // Gives, for example, the country name, a comma and the city when a city is present. A blank
    // city leaves just the country name with no trailing comma.
    val title =
        if (server.city.isNotBlank()) "${display.countryName}, ${server.city}" else display.countryName

    // Inactive servers can never be tapped, and no tile can be tapped while any selection is
    // pending.
    Surface(
        onClick = onSelect,
        modifier = Modifier.fillMaxWidth(),
        enabled = server.isActive && enabled,
        shape = RoundedCornerShape(14.dp),
        color = if (selected) dragonGold.copy(alpha = 0.06f) else dragonSurface,
        border = BorderStroke(
            width = 1.dp,
            color = if (selected) dragonGold.copy(alpha = 0.5f) else Color.White.copy(alpha = 0.06f)
        )
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // When no flag can be drawn, the first two characters of the country name serve as the
            // fallback.
            FlagAvatar(
                countryCode = display.flagCode,
                fallback = display.countryName.take(2),
                modifier = Modifier.size(44.dp)
            )

            Spacer(Modifier.width(12.dp))

            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        title,
                        color = dragonText,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    // The "smart" label marks recommended servers, the same flag used by the
                    // Recommended filter and the sort.
                    if (server.recommended) {
                        Text(
                            text = "smart",
                            color = dragonGreen,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // The dot, the number and the text share the colour bands from pingColor. For
                    // example, 120 gives a gold "120 мс · стабильный".
                    if (ping != null) {
                        Box(
                            modifier = Modifier
                                .size(6.dp)
                                .clip(CircleShape)
                                .background(pingColor(ping))
                        )
                        Text("$ping мс", color = pingColor(ping), fontSize = 11.sp)
                        Text("·", color = dragonSubtle, fontSize = 11.sp)
                        Text(pingQuality(ping), color = dragonMuted, fontSize = 11.sp)
                    } else {
                        Text("Измеряем реальный пинг...", color = dragonMuted, fontSize = 11.sp)
                    }
                    // The load part appears only when loadPercent is non-null. It is read as a
                    // fraction, so 0.659 shows as 65% because toInt truncates, and it gets the
                    // amber colour.
                    server.loadPercent?.let { load ->
                        Text("·", color = dragonSubtle, fontSize = 11.sp)
                        Text("${(load * 100).toInt()}% нагрузки", color = loadColor(load), fontSize = 11.sp)
                    }
                }
            }

            // The star has its own click handler, which calls onToggleFavorite with this server's
            // id rather than onSelect.
            Icon(
                imageVector = Icons.Outlined.Star,
                contentDescription = if (isFavorite) "Убрать из избранного" else "Добавить в избранное",
                modifier = Modifier
                    .padding(horizontal = 8.dp)
                    .size(18.dp)
                    .clickable(onClick = onToggleFavorite),
                tint = if (isFavorite) dragonGold else dragonMuted
            )

            // Driven by server.selected from the data, not by selectingServerId. The check mark
            // moves only when the caller supplies updated servers.
            if (selected) {
                Icon(
                    imageVector = Icons.Outlined.CheckCircle,
                    contentDescription = "Выбран",
                    modifier = Modifier.size(22.dp),
                    tint = dragonGold
                )
            }
        }
    }
}

/**
 * A placeholder tile with the same size, shape and border as ServerTile. It has a round blob for
 * the flag and two bars for the text lines.
 */
@Composable
private fun ServerTileSkeleton() {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = dragonSurface,
        border = BorderStroke(1.dp, Color.White.copy(alpha = 0.06f))
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(dragonMuted.copy(alpha = 0.22f))
            )
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                // Bars at 45% and 65% width mimic a short title above a longer status line.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.45f)
                        .height(14.dp)
                        .clip(RoundedCornerShape(999.dp))
                        .background(dragonMuted.copy(alpha = 0.22f))
                )
                Spacer(Modifier.height(10.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.65f)
                        .height(10.dp)
                        .clip(RoundedCornerShape(999.dp))
                        .background(dragonMuted.copy(alpha = 0.18f))
                )
            }
        }
    }
}

/**
 * Keeps a ping only within 5..1500 ms inclusive and maps anything else, or null, to null. Callers
 * use null both as "not measured" and as the sort's last place.
 */
private fun normalizedPing(ping: Int?): Int? = ping?.takeIf { it in 5..1500 }

/**
 * Bands are inclusive and adjacent, and callers pass only normalized values. The else branch
 * therefore covers 261..1500: 80 gives "низкий", 81 gives "стабильный", and 261 gives "дальний".
 */
private fun pingQuality(ping: Int): String = when {
    ping in 5..80 -> "низкий"
    ping in 81..150 -> "стабильный"
    ping in 151..260 -> "средний"
    else -> "дальний"
}

/**
 * Uses the same band edges as pingQuality, so a tile's colour and label always agree.
 */
private fun pingColor(ping: Int): Color = when {
    ping in 5..80 -> dragonGreen
    ping in 81..150 -> dragonGold
    ping in 151..260 -> dragonAmber
    else -> dragonRose
}

/**
 * The comparisons are strict, so exactly 0.8 is amber and exactly 0.5 is green. 0.81 is the first
 * value shown in rose.
 */
private fun loadColor(load: Float): Color = when {
    load > 0.8f -> dragonRose
    load > 0.5f -> dragonAmber
    else -> dragonGreen
}
