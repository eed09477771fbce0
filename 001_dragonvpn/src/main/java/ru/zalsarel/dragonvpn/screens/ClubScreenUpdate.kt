/*
 * Gathers a coroutine scope and the club screen's state holders in one object, so a caller only
 * has to pass a suspend block that yields a dashboard snapshot. Each call hands that block,
 * together with every stored holder, to clubScreenUpdate. Because the holders are the same
 * MutableState objects the screen reads, anything clubScreenUpdate writes to them is visible to
 * the screen.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.zalsarel.dragonvpn.client.ClubDashboardSnapshot

internal class ClubScreenUpdate(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val club: MutableState<ClubDashboardSnapshot?>,
    private val nickname: MutableState<String>,
    private val avatarId: MutableState<String>,
    private val badgeId: MutableState<String>,
    private val frameId: MutableState<String>,
    private val levelFrameId: MutableState<String>,
    private val statusId: MutableState<String>,
    private val publicProfileEnabled: MutableState<Boolean>,
    private val showInLeaderboard: MutableState<Boolean>,
    private val notice: MutableState<String?>,
    private val error: MutableState<String?>,
) : (suspend () -> ClubDashboardSnapshot) -> Unit {
    /**
     * Arguments are passed by name, so the matching order of the many same-typed
     * MutableState<String> holders cannot be swapped by mistake. The result of clubScreenUpdate is
     * returned as is, and the function type this class implements requires it to be Unit.
     */
    override fun invoke(block: suspend () -> ClubDashboardSnapshot) = clubScreenUpdate(
        scope = scope,
        busy = busy,
        club = club,
        nickname = nickname,
        avatarId = avatarId,
        badgeId = badgeId,
        frameId = frameId,
        levelFrameId = levelFrameId,
        statusId = statusId,
        publicProfileEnabled = publicProfileEnabled,
        showInLeaderboard = showInLeaderboard,
        notice = notice,
        error = error,
        block = block,
    )
}
