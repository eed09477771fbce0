/*
 * Shows the Dracon Club dashboard: profile editing with cosmetic choices, statistics,
 * achievements, country voting, Telegram community checks, the referral leaderboard and the club
 * event inbox. All screen data sits in remembered MutableState holders created in ClubScreen and
 * passed by reference to the load and change helpers, which write results back so Compose redraws.
 * refresh loads the dashboard, the leaderboard and the events in sequence, and each step fails on
 * its own. clubScreenUpdate runs one change at a time behind the busy flag and puts the returned
 * dashboard in place. clubErrorMessage turns failures into user text, and fillEdits refills the
 * profile edit fields each time a new dashboard arrives.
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
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.zalsarel.dragonvpn.client.ClubCosmeticOptionSnapshot
import ru.zalsarel.dragonvpn.client.ClubDashboardSnapshot
import ru.zalsarel.dragonvpn.client.ClubProfileSnapshot
import ru.zalsarel.dragonvpn.client.LiveOpsInboxItemSnapshot
import ru.zalsarel.dragonvpn.client.LiveOpsPreferencesSnapshot
import ru.zalsarel.dragonvpn.client.LiveOpsSnapshot
import ru.zalsarel.dragonvpn.client.ReferralLeaderboardSnapshot
import ru.zalsarel.dragonvpn.core.network.ApiException
import ru.zalsarel.dragonvpn.core.network.DragonApi
import ru.zalsarel.dragonvpn.designsystem.DragonDesktopTokens
import ru.zalsarel.dragonvpn.designsystem.DragonPage
import ru.zalsarel.dragonvpn.designsystem.PrimaryActionButton
import ru.zalsarel.dragonvpn.designsystem.SecondaryActionButton
import ru.zalsarel.dragonvpn.designsystem.dragonAction
import ru.zalsarel.dragonvpn.designsystem.dragonCardShape
import ru.zalsarel.dragonvpn.designsystem.dragonGreen
import ru.zalsarel.dragonvpn.designsystem.dragonMuted
import ru.zalsarel.dragonvpn.designsystem.dragonRose
import ru.zalsarel.dragonvpn.designsystem.dragonSurface
import ru.zalsarel.dragonvpn.designsystem.dragonText

@Composable
fun ClubScreen(api: DragonApi, onBack: () -> Unit, onUnreadChanged: (Int) -> Unit) {
    // Coroutines launched in this scope are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Starts true, so the first composition already shows the spinner before the initial load
    // begins.
    val loading = remember { mutableStateOf(true) }
    // Shared flag for running changes; clubScreenUpdate sets and clears it, and the claim, vote,
    // mark-read and reward buttons are disabled while it is true.
    val busy = remember { mutableStateOf(false) }
    val club = remember { mutableStateOf<ClubDashboardSnapshot?>(null) }
    // These edit fields are local copies of the profile. Typing changes only them until Save, and
    // every new dashboard overwrites them, which discards unsaved edits.
    val nickname = remember { mutableStateOf("") }
    val avatarId = remember { mutableStateOf("") }
    val badgeId = remember { mutableStateOf("") }
    val frameId = remember { mutableStateOf("") }
    val levelFrameId = remember { mutableStateOf("") }
    val statusId = remember { mutableStateOf("") }
    val publicProfileEnabled = remember { mutableStateOf(false) }
    // Defaults to true until the first dashboard fills it.
    val showInLeaderboard = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }
    // Period sent with the leaderboard request; "all" is the only value this screen sets.
    val leaderboardPeriod = remember { mutableStateOf("all") }
    val leaderboard = remember { mutableStateOf<ReferralLeaderboardSnapshot?>(null) }
    val liveOps = remember { mutableStateOf<LiveOpsSnapshot?>(null) }
    val preferences = remember { mutableStateOf<LiveOpsPreferencesSnapshot?>(null) }
    // Set when any live-ops request in a refresh fails, and cleared when all of them succeed.
    val liveOpsError = remember { mutableStateOf(false) }
    val inbox = remember { mutableStateOf<List<LiveOpsInboxItemSnapshot>>(emptyList()) }
    // Blank means no message; the two link banners stay hidden while these are blank.
    val linkNotice = remember { mutableStateOf("") }
    val linkError = remember { mutableStateOf("") }
    // Built once and reused, so every later update call works on the same state holders.
    val update = remember {
        ClubScreenUpdate(
            scope, busy, club, nickname, avatarId, badgeId, frameId, levelFrameId, statusId, publicProfileEnabled,
            showInLeaderboard, notice, error,
        )
    }

    // With Unit as its key, the effect starts the load once when the screen enters composition;
    // recomposition does not restart it.
    LaunchedEffect(
        Unit,
        clubScreenRefreshTask(
            loading, api, club, nickname, avatarId, badgeId, frameId, levelFrameId, statusId, publicProfileEnabled,
            showInLeaderboard, error, leaderboardPeriod, leaderboard, onUnreadChanged, liveOps, preferences,
            liveOpsError, inbox,
        ),
    )
    // showLoading needs both loading and no data, so a later refresh keeps the old content visible
    // and shows progress only in the refresh button. For example, loading true with a dashboard
    // present gives showLoading false and showContent true.
    val presentation = ClubLoadPresentation(
        showLoading = loading.value && club.value == null,
        showContent = club.value != null,
        errorMessage = error.value,
    )

    DragonPage(maxWidth = DragonDesktopTokens.ReadingMaxWidth, verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedButton(onClick = onBack, shape = androidx.compose.foundation.shape.RoundedCornerShape(10.dp)) {
                    Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Назад")
                }
                Column {
                    Text("Dracon Club", color = dragonText, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
                    Text("Уровень, достижения, голосование и рейтинг", color = dragonMuted, fontSize = 13.sp)
                }
            }
            // Disabled while loading, so a second refresh can't start on top of a running one.
            IconButton(
                onClick = {
                    scope.launch {
                        launchClubScreenRefresh(
                            loading, api, club, nickname, avatarId, badgeId, frameId, levelFrameId, statusId,
                            publicProfileEnabled, showInLeaderboard, error, leaderboardPeriod, leaderboard,
                            onUnreadChanged, liveOps, preferences, liveOpsError, inbox,
                        )
                    }
                },
                enabled = !loading.value,
            ) {
                if (loading.value) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), color = dragonAction, strokeWidth = 2.dp)
                } else {
                    Icon(Icons.Outlined.Refresh, contentDescription = "Обновить", tint = dragonMuted)
                }
            }
        }
        // The banners stack in a fixed order: the load or action error, the action notice, then
        // the link error and the link notice.
        presentation.errorMessage?.let { LiveOpsBanner(it, dragonRose) }
        notice.value?.let { LiveOpsBanner(it, dragonGreen) }
        linkError.value.takeIf { it.isNotBlank() }?.let { LiveOpsBanner(it, dragonRose) }
        linkNotice.value.takeIf { it.isNotBlank() }?.let { LiveOpsBanner(it, dragonGreen) }
        if (presentation.showLoading) CircularProgressIndicator(color = dragonAction)
        val data = club.value
        // Checking data, a local copy of club.value, lets the compiler treat it as non-null inside
        // this block.
        if (presentation.showContent && data != null) {
            val stats = data.stats
            ClubCard("Профиль", data.status.titleRu.ifBlank { data.status.code }) {
                Text("Уровень ${stats.level} · ${stats.xpTotal} XP", color = dragonText, fontSize = 14.sp)
                // levelProgressPercent is on a 0–100 scale, so 42 becomes 0.42. Out-of-range
                // values such as 130 or -5 are clamped to 1 and 0.
                LinearProgressIndicator(
                    progress = { (stats.levelProgressPercent / 100F).coerceIn(0F, 1F) },
                    modifier = Modifier.fillMaxWidth(),
                    color = dragonAction,
                    trackColor = dragonAction.copy(alpha = 0.12F),
                )
                Text("До следующего уровня: ${stats.xpToNextLevel} XP", color = dragonMuted, fontSize = 12.sp)
                OutlinedTextField(
                    value = nickname.value,
                    onValueChange = { nickname.value = it },
                    label = { Text("Никнейм") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Each row writes the chosen option id into its own state; nothing is sent until
                // Save.
                ClubOptionRow("Аватар", data.avatars, avatarId)
                ClubOptionRow("Значок", data.badges, badgeId)
                ClubOptionRow("Рамка профиля", data.frames, frameId)
                ClubOptionRow("Рамка уровня", data.levelFrames, levelFrameId)
                ClubOptionRow("Статус", data.statuses, statusId)
                ClubSwitchRow("Публичный профиль", publicProfileEnabled.value) { publicProfileEnabled.value = it }
                ClubSwitchRow("Показывать меня в рейтинге", showInLeaderboard.value) { showInLeaderboard.value = it }
                // Save passes the edit state holders themselves, not their current values,
                // together with the shown dashboard.
                PrimaryActionButton("Сохранить", Icons.Outlined.Save) {
                    update(
                        ClubProfileSave(
                            api, data, nickname, avatarId, badgeId, frameId, levelFrameId, statusId,
                            publicProfileEnabled, showInLeaderboard,
                        ),
                    )
                }
            }
            ClubCard("Статистика", "${stats.rewardsCount} наград") {
                ClubValueRow("Дней с нами", stats.daysWithUs.toString())
                ClubValueRow("Оплачено дней", stats.purchasedDaysTotal.toString())
                ClubValueRow("Осталось дней подписки", stats.subscriptionDaysLeft.toString())
                ClubValueRow("XP сегодня", stats.xpToday.toString())
                ClubValueRow("Приглашено друзей", stats.invitedFriends.toString())
                ClubValueRow("Бонусных дней", stats.bonusDaysTotal.toString())
            }
            val summary = data.achievementSummary
            ClubCard("Достижения", "Открыто ${summary.unlockedCount} из ${summary.totalCount}") {
                // Sorts a copy with the two comparators in the order given; the achievement list
                // in data is left unchanged.
                data.achievements.sortedWith(UnlockedDescendingThen(ClaimableDescending())).forEach { achievement ->
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1F)) {
                            Text(achievement.titleRu, color = dragonText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                            Text(
                                "${achievement.descriptionRu} ${achievement.current}/${achievement.target} · +${achievement.rewardXp} XP",
                                color = dragonMuted,
                                fontSize = 12.sp,
                            )
                        }
                        when {
                            // claimable is checked before claimed, so an item flagged as both
                            // shows the claim button.
                            achievement.claimable -> TextButton(
                                onClick = { update { claimAchievement(ClubAchievementClaim(api), achievement) } },
                                enabled = !busy.value,
                            ) { Text("Забрать") }
                            achievement.claimed -> Text("Получено", color = dragonGreen, fontSize = 12.sp)
                            else -> Text("${achievement.progressPercent}%", color = dragonMuted, fontSize = 12.sp)
                        }
                    }
                }
            }
            ClubCard("Голосование", "Следующая страна серверов · голосов: ${data.voting.totalVotes}") {
                // Sorts a copy of the countries; the country the user chose shows a label in place
                // of the vote button.
                data.voting.countries.sortedWith(clubVoteCountryByVotesDescending).forEach { country ->
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text("${country.flagEmoji} ${country.nameRu}", color = dragonText, fontSize = 13.sp, modifier = Modifier.weight(1F))
                        Text("${country.voteCount}", color = dragonMuted, fontSize = 12.sp)
                        if (country.selected) {
                            Text("  Ваш голос", color = dragonGreen, fontSize = 12.sp)
                        } else {
                            TextButton(
                                onClick = { update { clubVoteForCountry(ClubCountryVote(api), country) } },
                                enabled = !busy.value,
                            ) { Text("Голосовать") }
                        }
                    }
                }
            }
            val telegram = data.telegramCommunity
            // Unknown status codes appear unchanged as the subtitle.
            ClubCard("Сообщество в Telegram", clubTelegramStatusText(telegram.status)) {
                ClubValueRow("Группа", if (telegram.groupOk) "вы участник" else "не подтверждено")
                ClubValueRow("Чат", if (telegram.chatOk) "вы участник" else "не подтверждено")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = { openLink(linkNotice, linkError, telegram.groupUrl, "Группа открыта в браузере.") }) {
                        Text("Открыть группу")
                    }
                    TextButton(onClick = { openLink(linkNotice, linkError, telegram.chatUrl, "Чат открыт в браузере.") }) {
                        Text("Открыть чат")
                    }
                    SecondaryActionButton("Проверить", Icons.Outlined.Verified) {
                        update { clubTelegramVerify { verifyClubTelegram(api) } }
                    }
                }
            }
            // The leaderboard is drawn only together with the dashboard. It keeps its last loaded
            // value when a later leaderboard request fails, and a missing rank shows as a dash.
            leaderboard.value?.let { board ->
                ClubCard("Рейтинг", if (board.participating) "Ваше место: ${board.me?.rank ?: "—"}" else "Вы не участвуете") {
                    board.items.forEach { entry ->
                        ClubValueRow("${entry.rank ?: "—"}. ${entry.nickname}", "ур. ${entry.level} · ${entry.xpTotal} XP")
                    }
                }
            }
        }
        // This card is drawn even with no dashboard loaded. Its unread count comes from the loaded
        // inbox items, which refresh requests at most 50 of.
        ClubCard("События клуба", "Непрочитанных: ${inbox.value.count { it.state == "unread" }}") {
            // The switch position comes only from preferences, so a toggle doesn't move it
            // locally; it changes only once preferences is replaced. Until preferences loads, it
            // shows off.
            ClubSwitchRow("Уведомления о событиях", preferences.value?.appMessageOptIn ?: false) { enabled ->
                scope.launch {
                    updateLiveOpsPreferencesAndNotify(
                        api,
                        enabled,
                        onUpdated = { preferences.value = it },
                        onError = { error.value = it.clubErrorMessage() },
                    )
                }
            }
            // Inbox items from an earlier successful load stay listed under this message.
            if (liveOpsError.value) Text("События клуба временно недоступны.", color = dragonRose, fontSize = 12.sp)
            inbox.value.forEach { item ->
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // A blank title falls back to the item's content key.
                    Text(
                        item.presentation.title.ifBlank { item.contentKey },
                        color = if (item.state == "unread") dragonText else dragonMuted,
                        fontSize = 13.sp,
                        modifier = Modifier.weight(1F),
                    )
                    // Only unread items get a mark-read button, and it is disabled while busy.
                    if (item.state == "unread") {
                        TextButton(
                            onClick = { scope.launch { refreshInboxItem(busy, api, item.id, inbox, onUnreadChanged, error) } },
                            enabled = !busy.value,
                        ) { Text("Прочитал") }
                    }
                    // reward may be absent, and only a claimable reward gets a button. The claim
                    // call receives notice and every load state holder of the screen.
                    if (item.reward?.state == "claimable") {
                        TextButton(
                            onClick = {
                                scope.launch {
                                    claimRewardAndRefresh(
                                        api, item.id, notice, loading, club, nickname, avatarId, badgeId, frameId,
                                        levelFrameId, statusId, publicProfileEnabled, showInLeaderboard, error,
                                        leaderboardPeriod, leaderboard, onUnreadChanged, liveOps, preferences,
                                        liveOpsError, inbox,
                                    )
                                }
                            },
                            enabled = !busy.value,
                        ) { Text("Забрать награду") }
                    }
                }
            }
        }
    }
}

/**
 * Loads the dashboard, the leaderboard and the events one after the other; each failure leaves the
 * previous value shown. The edit fields are refilled from the loaded profile.
 */
internal suspend fun refresh(
    loading: MutableState<Boolean>,
    api: DragonApi,
    club: MutableState<ClubDashboardSnapshot?>,
    nickname: MutableState<String>,
    avatarId: MutableState<String>,
    badgeId: MutableState<String>,
    frameId: MutableState<String>,
    levelFrameId: MutableState<String>,
    statusId: MutableState<String>,
    publicProfileEnabled: MutableState<Boolean>,
    showInLeaderboard: MutableState<Boolean>,
    error: MutableState<String?>,
    leaderboardPeriod: MutableState<String>,
    leaderboard: MutableState<ReferralLeaderboardSnapshot?>,
    onUnreadChanged: (Int) -> Unit,
    liveOps: MutableState<LiveOpsSnapshot?>,
    preferences: MutableState<LiveOpsPreferencesSnapshot?>,
    liveOpsError: MutableState<Boolean>,
    inbox: MutableState<List<LiveOpsInboxItemSnapshot>>,
) {
    // Set first and cleared at the end. Each step catches its own failure, so the flag is reset
    // even when all three steps fail.
    loading.value = true
    runCatching { api.club() }
        .onSuccess {
            // On success, an error left from an earlier failure is cleared; on failure, club keeps
            // the last dashboard.
            club.value = it
            it.profile.fillEdits(nickname, avatarId, badgeId, frameId, levelFrameId, statusId, publicProfileEnabled, showInLeaderboard)
            error.value = null
        }
        .onFailure { error.value = it.clubErrorMessage() }
    // A failed leaderboard request is dropped without a message, and the previous board stays.
    runCatching { api.referralLeaderboard(leaderboardPeriod.value) }
        .onSuccess { leaderboard.value = it }
    // The live-ops steps share one failure handler. If preferences fails after the snapshot
    // loaded, liveOps and the unread count are already updated, preferences and inbox keep their
    // old values, and liveOpsError is set.
    runCatching {
        val snapshot = api.liveOpsSnapshot()
        liveOps.value = snapshot
        onUnreadChanged(snapshot.unreadCount)
        preferences.value = api.liveOpsPreferences()
        // Requests at most 50 inbox items.
        inbox.value = api.liveOpsInbox(limit = 50).items
    }
        .onSuccess { liveOpsError.value = false }
        .onFailure { liveOpsError.value = true }
    loading.value = false
}

/**
 * Runs block in scope unless another change is running. A returned dashboard replaces the shown one
 * and refills the edit fields; a failure only sets error.
 */
internal fun clubScreenUpdate(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    club: MutableState<ClubDashboardSnapshot?>,
    nickname: MutableState<String>,
    avatarId: MutableState<String>,
    badgeId: MutableState<String>,
    frameId: MutableState<String>,
    levelFrameId: MutableState<String>,
    statusId: MutableState<String>,
    publicProfileEnabled: MutableState<Boolean>,
    showInLeaderboard: MutableState<Boolean>,
    notice: MutableState<String?>,
    error: MutableState<String?>,
    block: suspend () -> ClubDashboardSnapshot,
) {
    // A call made while a change is running is ignored, not queued.
    if (busy.value) return
    // Set before launch, so a click that arrives before the coroutine starts is also turned away.
    busy.value = true
    scope.launch {
        runCatching { block() }
            .onSuccess {
                club.value = it
                it.profile.fillEdits(nickname, avatarId, badgeId, frameId, levelFrameId, statusId, publicProfileEnabled, showInLeaderboard)
                // Success replaces any previous error and shows a fixed notice.
                notice.value = "Dracon Club обновлён."
                error.value = null
            }
            .onFailure {
                // A failure clears the notice, so an earlier success message is not shown next to
                // the error.
                notice.value = null
                error.value = it.clubErrorMessage()
            }
        // Reset after either outcome, because runCatching has already caught any exception from
        // block.
        busy.value = false
    }
}

/**
 * A throwable that is not an ApiException has no status and gets the connection message; other
 * statuses show the message the network client made from the server's code.
 */
internal fun Throwable.clubErrorMessage(): String =
    when ((this as? ApiException)?.status) {
        401, 403 -> "Сессия устарела. Войдите в аккаунт заново, чтобы открыть Dracon Club."
        // For example, an ApiException with status 404 falls to the last branch and shows its own
        // message, or the generic text if that message is null.
        500, 503 -> "Dracon Club временно недоступен. Повторите попытку позже."
        // Reached when the throwable is not an ApiException.
        null -> "Не удалось связаться с Dracon Club. Проверьте подключение и попробуйте ещё раз."
        else -> message ?: "Не удалось выполнить действие в Dracon Club."
    }

/**
 * Copies the saved profile into the edit fields. It runs after every new dashboard, so unsaved
 * edits are overwritten.
 */
private fun ClubProfileSnapshot.fillEdits(
    nickname: MutableState<String>,
    avatarId: MutableState<String>,
    badgeId: MutableState<String>,
    frameId: MutableState<String>,
    levelFrameId: MutableState<String>,
    statusId: MutableState<String>,
    publicProfileEnabled: MutableState<Boolean>,
    showInLeaderboard: MutableState<Boolean>,
) {
    nickname.value = this.nickname
    avatarId.value = this.avatarId
    badgeId.value = avatarBadgeId
    frameId.value = profileFrameId
    levelFrameId.value = this.levelFrameId
    // A missing status is stored as an empty string, because the edit field holds a non-null
    // String.
    statusId.value = selectedStatusId.orEmpty()
    publicProfileEnabled.value = this.publicProfileEnabled
    showInLeaderboard.value = showInReferralLeaderboard
}

/**
 * Known status codes get Russian text; any other code is shown as received.
 */
private fun clubTelegramStatusText(status: String): String =
    when (status) {
        "not_checked" -> "Участие ещё не проверено"
        "telegram_not_linked" -> "Telegram не привязан к аккаунту"
        "not_joined" -> "Вы ещё не вступили в группу и чат"
        else -> status
    }

@Composable
private fun ClubOptionRow(label: String, options: List<ClubCosmeticOptionSnapshot>, selected: MutableState<String>) {
    // An empty option list hides the whole row, label included.
    if (options.isEmpty()) return
    Text(label, color = dragonMuted, fontSize = 12.sp)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Locked options are disabled, but a locked option that is already selected still shows as
        // selected.
        options.forEach { option ->
            FilterChip(
                selected = selected.value == option.id,
                onClick = { selected.value = option.id },
                enabled = option.unlocked,
                label = { Text(option.titleRu.ifBlank { option.id }) },
            )
        }
    }
}

@Composable
private fun ClubSwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = dragonText, fontSize = 13.sp, modifier = Modifier.weight(1F))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

@Composable
private fun ClubValueRow(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = dragonMuted, fontSize = 12.sp)
        Text(value, color = dragonText, fontSize = 12.sp)
    }
}

/**
 * Common card frame; the title and subtitle are always drawn above the content.
 */
@Composable
private fun ClubCard(title: String, subtitle: String, content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = dragonCardShape,
        color = dragonSurface,
        border = BorderStroke(1.dp, dragonAction.copy(alpha = 0.18F)),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, color = dragonText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = dragonMuted, fontSize = 12.sp)
            content()
        }
    }
}
