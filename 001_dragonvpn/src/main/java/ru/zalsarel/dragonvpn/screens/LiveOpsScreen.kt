/*
 * Shows a screen of club events: season progress, a featured campaign, quest progress and an inbox
 * whose messages can be marked read or have rewards claimed. LiveOpsScreen keeps its state in
 * remembered MutableState holders and passes them to the suspending refresh, which loads the
 * snapshot, then the inbox, and writes results, error texts and the unread count back. Loading
 * runs once on first composition, again from the refresh button, and after each read or claim
 * action. Api failures become user messages chosen by HTTP status and appear in LiveOpsBanner; the
 * snapshot sections are drawn with LiveOpsCard.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.zalsarel.dragonvpn.client.LiveOpsInboxItemSnapshot
import ru.zalsarel.dragonvpn.client.LiveOpsSnapshot
import ru.zalsarel.dragonvpn.core.network.ApiException
import ru.zalsarel.dragonvpn.core.network.DragonApi
import ru.zalsarel.dragonvpn.designsystem.DragonDesktopTokens
import ru.zalsarel.dragonvpn.designsystem.DragonPage
import ru.zalsarel.dragonvpn.designsystem.dragonAction
import ru.zalsarel.dragonvpn.designsystem.dragonGreen
import ru.zalsarel.dragonvpn.designsystem.dragonMuted
import ru.zalsarel.dragonvpn.designsystem.dragonRose
import ru.zalsarel.dragonvpn.designsystem.dragonSurface
import ru.zalsarel.dragonvpn.designsystem.dragonSurfaceCard
import ru.zalsarel.dragonvpn.designsystem.dragonText

@Composable
fun LiveOpsScreen(api: DragonApi, onBack: () -> Unit, onUnreadChanged: (Int) -> Unit) {
    // Coroutines launched from this scope are cancelled when the screen leaves composition, so a
    // pending action or refresh stops with it.
    val scope = rememberCoroutineScope()
    // Null until the first successful snapshot; a later failed load keeps the previous snapshot on
    // screen.
    val snapshot = remember { mutableStateOf<LiveOpsSnapshot?>(null) }
    val items = remember { mutableStateOf<List<LiveOpsInboxItemSnapshot>>(emptyList()) }
    val inboxError = remember { mutableStateOf<String?>(null) }
    // Starts true so the empty-inbox text stays hidden until the first load has finished.
    val isLoading = remember { mutableStateOf(true) }
    // Holds the id of the inbox item whose read or claim call is in flight; only that item's
    // buttons are disabled, other items stay clickable.
    val busyID = remember { mutableStateOf<String?>(null) }
    // Covers snapshot and action failures; inbox load failures go to inboxError so each section
    // can fail on its own.
    val error = remember { mutableStateOf<String?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }

    // The Unit key makes this run once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) {
        refresh(isLoading, api, onUnreadChanged, snapshot, error, items, inboxError)
    }

    DragonPage(
        maxWidth = DragonDesktopTokens.ReadingMaxWidth,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedButton(
                    onClick = onBack,
                    shape = androidx.compose.foundation.shape.RoundedCornerShape(10.dp),
                ) {
                    Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Назад")
                }
                Column {
                    Text("События клуба", color = dragonText, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
                    Text("Сезон, задания, награды и сообщения Android/Windows", color = dragonMuted, fontSize = 13.sp)
                }
            }
            // Disabled while loading, so this button cannot start a second refresh on top of one
            // already running.
            IconButton(
                onClick = { scope.launch { refresh(isLoading, api, onUnreadChanged, snapshot, error, items, inboxError) } },
                enabled = !isLoading.value,
            ) {
                if (isLoading.value) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), color = dragonAction, strokeWidth = 2.dp)
                } else {
                    Icon(Icons.Outlined.Refresh, contentDescription = "Обновить", tint = dragonMuted)
                }
            }
        }
        error.value?.let { LiveOpsBanner(message = it, color = dragonRose) }
        notice.value?.let { LiveOpsBanner(message = it, color = dragonGreen) }
        // Every section below needs a snapshot, so nothing from the snapshot is drawn before the
        // first successful load.
        snapshot.value?.let { data ->
            data.activeSeason?.let { season ->
                LiveOpsCard(label = "Активный сезон", title = season.presentation.title.ifBlank { season.contentKey }) {
                    Text(season.presentation.body, color = dragonMuted, fontSize = 12.sp)
                    // maxPoints is raised to at least 1 to avoid dividing by zero and the ratio is
                    // clamped to 0..1; for example 45 of 60 gives 0.75, while 30 points with
                    // maxPoints 0 gives 30 / 1 = 30, drawn as a full bar at 1.
                    val progress = (season.points.toFloat() / season.maxPoints.coerceAtLeast(1)).coerceIn(0F, 1F)
                    LinearProgressIndicator(
                        progress = { progress },
                        modifier = Modifier.fillMaxWidth(),
                        color = dragonAction,
                        trackColor = dragonAction.copy(alpha = 0.12F),
                    )
                    Text("${season.points} / ${season.maxPoints} очков", color = dragonText, fontSize = 12.sp)
                    // A milestone with no remainingPoints is shown as needing 0 points.
                    season.nextMilestone?.let { milestone ->
                        Text(
                            "Следующая награда через ${milestone.remainingPoints ?: 0} очков",
                            color = dragonAction,
                            fontSize = 12.sp,
                        )
                    }
                }
            }
            data.featuredCampaign?.let { campaign ->
                LiveOpsCard(label = "Кампания", title = campaign.presentation.title.ifBlank { campaign.contentKey }) {
                    Text(campaign.presentation.body, color = dragonMuted, fontSize = 12.sp)
                }
            }
            // The quests card is left out entirely when there are no quests.
            if (data.quests.isNotEmpty()) {
                LiveOpsCard(label = "Задания", title = "Прогресс") {
                    data.quests.forEach { quest ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                        ) {
                            val name = quest.presentation.title.ifBlank { quest.contentKey }
                            Text(
                                if (quest.completed) "✓ $name" else name,
                                color = if (quest.completed) dragonGreen else dragonText,
                                fontSize = 12.sp,
                            )
                            Text("${quest.progress}/${quest.target}", color = dragonMuted, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
        Text("Входящие", color = dragonText, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        inboxError.value?.let { LiveOpsBanner(message = it, color = dragonRose) }
        // With a load error the banner above replaces the empty text; both show only once loading
        // is over.
        if (shouldShowEmptyLiveOpsInbox(isLoading.value, items.value.size, inboxError.value)) {
            Text("Новых сообщений нет.", color = dragonMuted, fontSize = 13.sp)
        }
        items.value.forEach { item ->
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = androidx.compose.foundation.shape.RoundedCornerShape(14.dp),
                color = dragonSurfaceCard,
                border = BorderStroke(1.dp, if (item.state == "unread") dragonAction.copy(alpha = 0.28F) else Color.White.copy(alpha = 0.06F)),
            ) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        Text(
                            item.presentation.title.ifBlank { item.contentKey },
                            color = dragonText,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Text(
                            if (item.state == "unread") "Новое" else "Прочитано",
                            color = if (item.state == "unread") dragonAction else dragonMuted,
                            fontSize = 12.sp,
                        )
                    }
                    Text(item.presentation.body, color = dragonMuted, fontSize = 12.sp)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        if (item.state == "unread") {
                            TextButton(
                                onClick = {
                                    scope.launch {
                                        // Marking the item busy before the call disables its
                                        // buttons until the call returns.
                                        busyID.value = item.id
                                        var actionError: String? = null
                                        runCatching { api.readLiveOpsItem(item.id) }
                                            .onSuccess { notice.value = "Сообщение отмечено как прочитанное." }
                                            .onFailure { actionError = liveOpsErrorMessage(it); error.value = actionError }
                                        // The id is cleared only if it still belongs to this item,
                                        // so a later action on another item keeps its own busy
                                        // mark.
                                        if (busyID.value == item.id) busyID.value = null
                                        // refresh clears error when the snapshot loads, so the
                                        // action's failure text is set again on the next line to
                                        // keep it visible.
                                        refresh(isLoading, api, onUnreadChanged, snapshot, error, items, inboxError)
                                        actionError?.let { error.value = it }
                                    }
                                },
                                enabled = busyID.value != item.id,
                            ) {
                                Text("Прочитал")
                            }
                        }
                        // The claim button appears only for a reward in the state "claimable",
                        // independent of whether the message is read.
                        item.reward?.let { reward ->
                            if (reward.state == "claimable") {
                                TextButton(
                                    onClick = {
                                        scope.launch {
                                            busyID.value = item.id
                                            var actionError: String? = null
                                            runCatching { api.claimLiveOpsReward(item.id) }
                                                .onSuccess { notice.value = "Награда получена." }
                                                .onFailure { actionError = liveOpsErrorMessage(it); error.value = actionError }
                                            if (busyID.value == item.id) busyID.value = null
                                            refresh(isLoading, api, onUnreadChanged, snapshot, error, items, inboxError)
                                            actionError?.let { error.value = it }
                                        }
                                    },
                                    enabled = busyID.value != item.id,
                                ) {
                                    Text("Забрать награду")
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * True only when loading is done, the inbox is empty and it loaded without error; for example
 * (false, 0, null) gives true, while (false, 0, "error") gives false because the error banner is
 * shown instead.
 */
fun shouldShowEmptyLiveOpsInbox(loading: Boolean, inboxCount: Int, inboxError: String?): Boolean =
    !loading && inboxCount == 0 && inboxError == null

/**
 * Maps a failure to a user message by HTTP status; any throwable that is not an ApiException has a
 * null status and falls to the generic message.
 */
private fun liveOpsErrorMessage(error: Throwable): String {
    val status = (error as? ApiException)?.status
    return when {
        // 401 and 403 both mean the session must be renewed by signing in again.
        status == 401 || status == 403 -> "Сессия устарела. Войдите в аккаунт заново, чтобы открыть события клуба."
        // 500 and 503 are treated as a temporary outage of this feature only; any other status,
        // such as 404, gets the generic connection message.
        status == 500 || status == 503 -> "События клуба временно недоступны. Профиль Dracon Club продолжает работать. Повторите загрузку позже."
        else -> "Не удалось загрузить события клуба. Проверьте подключение и попробуйте ещё раз."
    }
}

/**
 * Loads the snapshot and then the inbox one after the other; each request succeeds or fails on its
 * own, and a failure keeps the earlier value of that state.
 */
internal suspend fun refresh(
    isLoading: MutableState<Boolean>,
    api: DragonApi,
    onUnreadChanged: (Int) -> Unit,
    snapshot: MutableState<LiveOpsSnapshot?>,
    error: MutableState<String?>,
    items: MutableState<List<LiveOpsInboxItemSnapshot>>,
    inboxError: MutableState<String?>,
) {
    // Set first so the refresh button shows a spinner and the empty-inbox text hides while
    // requests run.
    isLoading.value = true
    runCatching { api.liveOpsSnapshot() }
        .onSuccess {
            snapshot.value = it
            // Only a successful snapshot clears the general error. A read or claim action sets
            // its own error again after the refresh that follows it.
            error.value = null
            // The unread count is reported upward only when a snapshot arrives; a failed snapshot
            // leaves the caller's count unchanged.
            onUnreadChanged(it.unreadCount)
        }
        .onFailure { error.value = liveOpsErrorMessage(it) }
    // At most 50 inbox items are requested, so a longer inbox shows just those returned.
    runCatching { api.liveOpsInbox(limit = 50) }
        .onSuccess {
            items.value = it.items
            // Clears an earlier inbox error only after a successful inbox load.
            inboxError.value = null
        }
        .onFailure {
            inboxError.value = "Не удалось загрузить входящие сообщения. Повторите попытку."
        }
    // Reset after both requests have finished, including when both failed, because runCatching
    // keeps failures from leaving this function early.
    isLoading.value = false
}

/**
 * Card frame shared by the season, campaign and quest sections: an icon and small label, a bold
 * title, then the caller's content in the same column with 8 dp spacing.
 */
@Composable
private fun LiveOpsCard(label: String, title: String, content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = androidx.compose.foundation.shape.RoundedCornerShape(14.dp),
        color = dragonSurface,
        border = BorderStroke(1.dp, dragonAction.copy(alpha = 0.18F)),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.Notifications, contentDescription = null, modifier = Modifier.size(18.dp), tint = dragonAction)
                Text(label, color = dragonAction, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
            Text(title, color = dragonText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            content()
        }
    }
}

/**
 * Draws one message on a pale tint of the given color, 10% alpha for the fill and 25% for the
 * border, with the text in the full color; used for both error and success notices.
 */
@Composable
internal fun LiveOpsBanner(message: String, color: Color) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = androidx.compose.foundation.shape.RoundedCornerShape(10.dp),
        color = color.copy(alpha = 0.1F),
        border = BorderStroke(1.dp, color.copy(alpha = 0.25F)),
    ) {
        Text(message, modifier = Modifier.padding(12.dp), color = color, fontSize = 12.sp)
    }
}
