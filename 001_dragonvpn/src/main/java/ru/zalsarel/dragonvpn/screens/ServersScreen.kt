/*
 * Renders a server picker from a list and flags supplied by the caller. It keeps its own state for
 * the search query, the active filter chip, the id of a selection in flight and a selection error.
 * The visible list is derived from these by a chip filter, then a text match, then a fixed sort
 * order. Tapping a tile runs the suspend `onSelectServer` in the caller's scope. While it runs,
 * the refresh button and all tiles are blocked. On success the screen calls `onBack`; on failure
 * the message appears in the error banner. Tiles take their text from `ServerPresentation` and
 * `ServerCardPresentation`, and private helpers in this file turn ping and load values into labels
 * and colours.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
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
import kotlinx.coroutines.launch
import ru.zalsarel.dragonvpn.core.servers.FlagAvatar
import ru.zalsarel.dragonvpn.core.servers.ServerCardPresentation
import ru.zalsarel.dragonvpn.core.servers.ServerPresentation
import ru.zalsarel.dragonvpn.designsystem.dragonAction
import ru.zalsarel.dragonvpn.designsystem.dragonAmber
import ru.zalsarel.dragonvpn.designsystem.dragonCardShape
import ru.zalsarel.dragonvpn.designsystem.dragonCardShapeSm
import ru.zalsarel.dragonvpn.designsystem.dragonGold
import ru.zalsarel.dragonvpn.designsystem.dragonGreen
import ru.zalsarel.dragonvpn.designsystem.dragonIce
import ru.zalsarel.dragonvpn.designsystem.dragonMuted
import ru.zalsarel.dragonvpn.designsystem.dragonPageBackground
import ru.zalsarel.dragonvpn.designsystem.dragonRose
import ru.zalsarel.dragonvpn.designsystem.dragonSubtle
import ru.zalsarel.dragonvpn.designsystem.dragonSurface
import ru.zalsarel.dragonvpn.designsystem.dragonText
import ru.zalsarel.dragonvpn.domain.models.VpnServer

/**
 * Server list — search field, filter chips and a grid of server tiles.
 * Tap on a tile selects the server.
 */
@Composable
fun ServersScreen(
    servers: List<VpnServer>,
    loading: Boolean,
    error: String?,
    scope: kotlinx.coroutines.CoroutineScope,
    favoriteServerIds: Set<Long>,
    recentServerIds: List<Long>,
    onToggleFavorite: (Long) -> Unit,
    onRefresh: () -> Unit,
    onSelectServer: suspend (Long) -> Result<Unit>,
    onBack: () -> Unit,
    /** Tag языка UI для подписей задержки и рекомендации. */
    languageTag: String? = "ru",
) {
    // Works as a lock: it is non-null only while one selection request is running. While it is
    // set, the refresh button and every tile are disabled and the subtitle changes, so two
    // selections can never overlap.
    var selectingServerId by remember { mutableStateOf<Long?>(null) }
    var query by remember { mutableStateOf("") }
    // Local failure text from the last selection attempt. In the banner it takes priority over the
    // caller's `error`, and it is cleared when a new selection starts.
    var selectionError by remember { mutableStateOf<String?>(null) }
    // Starts on All, so the first frame shows every server that matches the query.
    var filter by remember { mutableStateOf(ServerFilter.All) }

    // Recomputed only when one of the five keys changes. The chip filter runs first, then the
    // query match, then the sort. Favourites come first, then the selected server, then
    // recommended ones, then lower ping, then name. Example: two servers that are not favourite,
    // selected or recommended, with pings 40 and null. The 40 ms one comes first, because null
    // maps to Int.MAX_VALUE. A ping of 3 sorts last as well, because normalizedPing turns it into
    // null.
    val visibleServers = remember(servers, query, favoriteServerIds, recentServerIds, filter) {
        servers
            .filter { server ->
                when (filter) {
                    ServerFilter.All -> true
                    ServerFilter.Favorites -> server.id in favoriteServerIds
                    // `recentServerIds` is a List, so this membership test scans it for each
                    // server.
                    ServerFilter.Recent -> server.id in recentServerIds
                    ServerFilter.Recommended -> server.recommended
                }
            }
            .filter { server ->
                if (query.isBlank()) return@filter true
                // A query that is blank or only whitespace keeps every server, because of the
                // early return just above. Otherwise a server stays if any of the five fields
                // contains the query as a substring, ignoring case. Example: "ams" matches a city
                // "Amsterdam".
                val info = ServerPresentation.displayInfo(server)
                listOf(
                    info.title,
                    info.countryName,
                    server.name,
                    server.city,
                    server.country,
                ).any { value -> value.contains(query, ignoreCase = true) }
            }
            .sortedWith(
                compareByDescending<VpnServer> { it.id in favoriteServerIds }
                    .thenByDescending { it.selected }
                    .thenByDescending { it.recommended }
                    .thenBy { normalizedPing(it.pingMs) ?: Int.MAX_VALUE }
                    .thenBy { it.name },
            )
    }

    // Page column: header, search field, chips, optional banner, then one of three content states.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .dragonPageBackground()
            .padding(horizontal = 32.dp, vertical = 28.dp),
    ) {
        // Header
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Title and a status subtitle stacked on the left of the header.
            Column {
                Text(
                    text = "Серверы",
                    color = dragonText,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // The subtitle's count is the size of the filtered and searched list, not the
                // total number of servers.
                Text(
                    text = when {
                        // Order matters here. The initial load with no servers wins over a pending
                        // selection, and the count shows only when neither applies.
                        loading && servers.isEmpty() -> "Обновляем список серверов"
                        selectingServerId != null -> "Сохраняем выбранный сервер"
                        else -> "${visibleServers.size} доступно"
                    },
                    color = dragonMuted,
                    fontSize = 13.sp,
                )
            }
            // Pushes the refresh button to the far right of the header.
            Spacer(Modifier.weight(1f))
            // Refresh stays clickable while loading but not during a selection. The spinner
            // replaces the icon only while loading with an empty list; a reload over an existing
            // list keeps the icon.
            IconButton(
                onClick = onRefresh,
                enabled = selectingServerId == null,
            ) {
                if (loading && servers.isEmpty()) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = dragonAction,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Icon(
                        imageVector = Icons.Outlined.Refresh,
                        contentDescription = "Обновить серверы",
                        tint = dragonMuted,
                    )
                }
            }
        }

        // Gap between the header and the search field.
        Spacer(Modifier.height(18.dp))

        // Search
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Поиск серверов", color = dragonSubtle, fontSize = 12.5.sp) },
            leadingIcon = {
                Icon(
                    imageVector = Icons.Outlined.Search,
                    contentDescription = null,
                    tint = dragonSubtle,
                    modifier = Modifier.size(16.dp),
                )
            },
            singleLine = true,
            shape = dragonCardShapeSm,
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = dragonSurface,
                unfocusedContainerColor = dragonSurface,
                focusedBorderColor = dragonAction,
                unfocusedBorderColor = dragonText.copy(alpha = 0.10f),
            ),
        )

        // Gap between the search field and the filter chips.
        Spacer(Modifier.height(12.dp))

        // Chips wrap onto a new line when the screen is too narrow for all four.
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each chip sets the filter to its own value. Tapping the active chip leaves it
            // active, so there is no way to turn all filters off.
            ServerFilterChip(
                label = "Все",
                selected = filter == ServerFilter.All,
                onClick = { filter = ServerFilter.All },
            )
            // Favorites keeps only ids found in `favoriteServerIds`.
            ServerFilterChip(
                label = "Избранные",
                selected = filter == ServerFilter.Favorites,
                onClick = { filter = ServerFilter.Favorites },
            )
            // Recent keeps only ids found in `recentServerIds`.
            ServerFilterChip(
                label = "Недавние",
                selected = filter == ServerFilter.Recent,
                onClick = { filter = ServerFilter.Recent },
            )
            // Recommended keeps only servers whose `recommended` flag is true.
            ServerFilterChip(
                label = "Рекомендуем",
                selected = filter == ServerFilter.Recommended,
                onClick = { filter = ServerFilter.Recommended },
            )
        }

        (selectionError ?: error)?.let { message ->
            Spacer(Modifier.height(16.dp))
            // Shown only when the local selection error or the caller's `error` is non-null. While
            // the local one is set it hides the caller's message.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = dragonCardShapeSm,
                color = dragonRose.copy(alpha = 0.12f),
                border = androidx.compose.foundation.BorderStroke(1.dp, dragonRose.copy(alpha = 0.24f)),
            ) {
                // The message is shown as given, with no length limit or truncation.
                Text(
                    text = message,
                    modifier = Modifier.padding(12.dp),
                    color = dragonRose,
                    fontSize = 12.sp,
                )
            }
        }

        // Gap above the content area, which is drawn in every state.
        Spacer(Modifier.height(18.dp))

        // Skeletons show only for a load with no servers yet. During a reload the current list
        // stays visible.
        if (loading && servers.isEmpty()) {
            LazyVerticalGrid(
                columns = GridCells.Adaptive(minSize = 280.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // A fixed count of six placeholder tiles, whatever the number of servers later
                // loaded.
                items(6) {
                    ServerTileSkeleton()
                }
            }
        } else if (visibleServers.isEmpty()) {
            // Covers both an empty server list after loading and a filter or query that matches
            // nothing, for example Favorites when there are no favourites.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 24.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The same text appears whether the cause is an empty list, an empty filter or an
                // empty search.
                Text(
                    text = "Ничего не найдено. Попробуйте другой запрос.",
                    color = dragonMuted,
                    fontSize = 13.sp,
                )
            }
        } else {
            // Adaptive columns: each column is at least 280 dp wide, so a narrow screen gets one
            // column.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(minSize = 280.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Items are keyed by server id, so tile state follows the server when the sort
                // order changes. Lazy grid keys must be unique, so duplicate ids in `servers`
                // would throw.
                items(visibleServers, key = { it.id }) { server ->
                    ServerTile(
                        server = server,
                        languageTag = languageTag.orEmpty(),
                        isFavorite = server.id in favoriteServerIds,
                        enabled = selectingServerId == null,
                        onToggleFavorite = { onToggleFavorite(server.id) },
                        onSelect = {
                            if (selectingServerId == null) {
                                // Set synchronously before the coroutine starts, so a second tap
                                // on any tile sees a non-null id and is ignored.
                                selectingServerId = server.id
                                // Clears any banner from an earlier failed attempt before the new
                                // request.
                                selectionError = null

                                // The composable's click handler cannot suspend, so the request
                                // runs in the scope the caller provides.
                                scope.launch {
                                    // The Result from `onSelectServer` decides the outcome:
                                    // success leaves the screen, failure stays on it.
                                    onSelectServer(server.id)
                                        .onSuccess {
                                            // The lock is released before navigating back.
                                            selectingServerId = null
                                            // Navigation happens only after a successful
                                            // selection.
                                            onBack()
                                        }
                                        .onFailure { error ->
                                            selectionError = error.message ?: "Не удалось выбрать сервер"
                                            // Releasing the lock re-enables the tiles and refresh,
                                            // so the user can retry. A null exception message
                                            // falls back to a fixed Russian text.
                                            selectingServerId = null
                                        }
                                }
                            }
                        },
                    )
                }
            }
        }
    }
}

/**
 * Pill-shaped toggle for one filter. It only reports clicks; the caller owns which chip is
 * selected.
 */
@Composable
private fun ServerFilterChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // A 999 dp corner radius is larger than half of any chip height, so the shape renders as a
    // full pill. Selection changes the fill, the border and the text colour.
    Surface(
        onClick = onClick,
        shape = androidx.compose.foundation.shape.RoundedCornerShape(999.dp),
        color = if (selected) dragonAction.copy(alpha = 0.12f) else dragonSurface,
        border = androidx.compose.foundation.BorderStroke(
            1.dp,
            if (selected) dragonAction.copy(alpha = 0.35f) else dragonText.copy(alpha = 0.10f),
        ),
    ) {
        // A selected chip also uses a heavier font weight, so the state does not rely on colour
        // alone.
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            color = if (selected) dragonAction else dragonMuted,
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
        )
    }
}

/**
 * Placeholder that mirrors ServerTile's layout: a 44 dp circle where the flag goes and two text
 * bars. It keeps the grid the same size while servers load.
 */
@Composable
internal fun ServerTileSkeleton() {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = dragonCardShape,
        color = dragonSurface,
        border = androidx.compose.foundation.BorderStroke(1.dp, dragonText.copy(alpha = 0.06f)),
    ) {
        // Same padding and alignment as ServerTile's row, so swapping placeholders for tiles does
        // not shift the layout.
        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // Circle sized to match FlagAvatar in ServerTile.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(dragonText.copy(alpha = 0.04f)),
            )
            // Same gap as ServerTile between the flag and the text.
            Spacer(Modifier.width(12.dp))
            // Weight makes this column take the remaining width. The bar fractions below are
            // measured against that width.
            Column(
                modifier = Modifier
                    .weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Title bar at 70% of the column width.
                Box(
                    modifier = Modifier
                        .height(14.dp)
                        .fillMaxWidth(0.7f)
                        .clip(androidx.compose.foundation.shape.RoundedCornerShape(6.dp))
                        .background(dragonText.copy(alpha = 0.04f)),
                )
                // Subtitle bar at 50% of the column width.
                Box(
                    modifier = Modifier
                        .height(10.dp)
                        .fillMaxWidth(0.5f)
                        .clip(androidx.compose.foundation.shape.RoundedCornerShape(6.dp))
                        .background(dragonText.copy(alpha = 0.04f)),
                )
            }
        }
    }
}

/**
 * One server card. Only `info` is remembered per server; the title, labels and normalized ping are
 * recomputed on every recomposition.
 */
@Composable
internal fun ServerTile(
    server: VpnServer,
    languageTag: String,
    isFavorite: Boolean,
    enabled: Boolean,
    onToggleFavorite: () -> Unit,
    onSelect: () -> Unit,
) {
    // Remembered with `server` as the key, so a changed server object recomputes the display info.
    val info = remember(server) { ServerPresentation.displayInfo(server) }
    // Values outside 5..1500 become null, so this tile shows an unknown-latency label instead of a
    // colour band.
    val ping = normalizedPing(server.pingMs)
    // Drives the highlight, the border and the check icon.
    val selected = server.selected
    // Title text comes from ServerCardPresentation for the given server.
    val displayTitle = ServerCardPresentation.title(server)
    // The helper returns null when there is no label to show, and the badge below is then omitted.
    val recommendation = ServerCardPresentation.recommendationLabel(server.recommended, languageTag)
    // Called even when ping is null, so the helper also supplies the text for unknown latency.
    val latencyText = ServerCardPresentation.latencyLabel(ping, languageTag)
    // Tapping selects the server only if it is active and no selection is pending. The favourite
    // button takes no `enabled` parameter, so it stays usable in both cases.
    Surface(
        onClick = onSelect,
        enabled = server.isActive && enabled,
        modifier = Modifier.fillMaxWidth(),
        shape = dragonCardShape,
        color = if (selected) dragonAction.copy(alpha = 0.06f) else dragonSurface,
        border = androidx.compose.foundation.BorderStroke(
            1.dp,
            if (selected) dragonAction.copy(alpha = 0.5f) else dragonText.copy(alpha = 0.06f),
        ),
    ) {
        // Row order: flag, text column, favourite button, then a check icon when selected.
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Passes the first two characters of the country name as the fallback value.
            FlagAvatar(
                flagCode = info.flagCode,
                fallback = info.countryName.take(2),
                modifier = Modifier.size(44.dp),
                branded = info.flag,
            )
            // Gap between the flag and the text column.
            Spacer(Modifier.width(12.dp))
            // Weight plus a zero minimum width lets this column shrink, so long titles ellipsize
            // instead of pushing the buttons off the card.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .widthIn(min = 0.dp),
            ) {
                // Title row: the title takes the spare width and the recommendation badge keeps
                // its natural size.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The same weight and zero minimum width trick keeps the recommendation badge
                    // visible next to a long title.
                    Text(
                        text = displayTitle,
                        modifier = Modifier
                            .weight(1f)
                            .widthIn(min = 0.dp),
                        color = dragonText,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    // `softWrap = false` keeps the badge on one line; the title is the part that
                    // gets shortened.
                    if (recommendation != null) {
                        // The badge is always green, whatever the ping or load.
                        Text(
                            text = recommendation,
                            color = dragonGreen,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            softWrap = false,
                            maxLines = 1,
                        )
                    }
                }
                // Metrics row: latency, then load when it is known.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Known ping: a coloured dot, the latency text and a quality word, with the
                    // dot and text in the same band colour. Unknown ping shows only the latency
                    // text, muted.
                    if (ping != null) {
                        // Small dot coloured by the same band as the text beside it.
                        Box(
                            modifier = Modifier
                                .size(6.dp)
                                .clip(CircleShape)
                                .background(pingColor(ping)),
                        )
                        // Latency text coloured by the same band as the dot.
                        Text(
                            text = latencyText,
                            color = pingColor(ping),
                            fontSize = 12.sp,
                        )
                        // Separator between the latency text and the quality word.
                        Text("·", color = dragonSubtle, fontSize = 12.sp)
                        // The quality word is always muted, whatever the band.
                        Text(pingQuality(ping), color = dragonMuted, fontSize = 12.sp)
                    } else {
                        // No dot or quality word when the ping is unknown.
                        Text(latencyText, color = dragonMuted, fontSize = 12.sp)
                    }
                    // Load is a fraction. Example: 0.734 gives "73%", because toInt truncates, and
                    // it is amber because it is above 0.50.
                    server.loadPercent?.let { load ->
                        Text("·", color = dragonSubtle, fontSize = 12.sp)
                        // The percentage text carries the load colour; the separator before it
                        // stays subtle.
                        Text(
                            text = "${(load * 100).toInt()}% нагрузки",
                            color = loadColor(load),
                            fontSize = 12.sp,
                        )
                    }
                }
            }
            // The IconButton handles its own tap, separate from the card's select action.
            IconButton(
                onClick = onToggleFavorite,
                modifier = Modifier.size(40.dp),
            ) {
                // The description and tint both depend on `isFavorite`, so screen readers announce
                // the toggle action.
                Icon(
                    imageVector = Icons.Outlined.Star,
                    contentDescription = if (isFavorite) "Убрать из избранного" else "Добавить в избранное",
                    tint = if (isFavorite) dragonGold else dragonMuted,
                    modifier = Modifier.size(20.dp),
                )
            }
            // The check icon appears only for the server marked as selected.
            if (selected) {
                // Appears only on the selected tile, tinted to match its highlighted border.
                Icon(
                    imageVector = Icons.Outlined.CheckCircle,
                    contentDescription = "Выбран",
                    tint = dragonAction,
                    modifier = Modifier.size(22.dp),
                )
            }
        }
    }
}

/** Ping values outside 5..1500 ms are treated as unknown (null). */
private fun normalizedPing(value: Int?): Int? = value?.takeIf { it in 5..1500 }

/**
 * Bands are 5..80, 81..150 and 151..260, with everything else in the last band. After
 * normalization the last band is effectively 261..1500. Example: 120 returns "стабильный".
 */
private fun pingQuality(value: Int): String = when (value) {
    in 5..80 -> "низкий"
    in 81..150 -> "стабильный"
    in 151..260 -> "средний"
    else -> "дальний"
}

/**
 * Uses the same bands as pingQuality, so a change to one should be made in both. Example: 200
 * gives amber.
 */
private fun pingColor(value: Int): Color = when (value) {
    in 5..80 -> dragonGreen
    in 81..150 -> dragonIce
    in 151..260 -> dragonAmber
    else -> dragonRose
}

/**
 * Strict comparisons: exactly 0.80 is amber and exactly 0.50 is green. Values above 1 fall in the
 * top case.
 */
private fun loadColor(value: Float): Color = when {
    // Checked first, so any value above 0.80 never reaches the amber branch.
    value > 0.80f -> dragonRose
    // Reached only for values at or below 0.80, which makes this the 0.50 to 0.80 band.
    value > 0.50f -> dragonAmber
    else -> dragonGreen
}
