/*
 * Sends a club profile update built from the current dashboard profile plus the screen's editable
 * state holders, and returns the snapshot the API gives back. The state holders are read only when
 * the object is invoked, so the latest edits are sent. The dashboard snapshot is fixed when the
 * object is built.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.runtime.MutableState
import ru.zalsarel.dragonvpn.client.ClubDashboardSnapshot
import ru.zalsarel.dragonvpn.client.toUpdate
import ru.zalsarel.dragonvpn.core.network.DragonApi

internal class ClubProfileSave(
    private val api: DragonApi,
    private val dashboard: ClubDashboardSnapshot,
    private val nickname: MutableState<String>,
    private val avatarId: MutableState<String>,
    private val badgeId: MutableState<String>,
    private val frameId: MutableState<String>,
    private val levelFrameId: MutableState<String>,
    private val statusId: MutableState<String>,
    private val publicProfileEnabled: MutableState<Boolean>,
    private val showInLeaderboard: MutableState<Boolean>,
) : suspend () -> ClubDashboardSnapshot {
    /**
     * toUpdate builds the base request from the stored profile and the current nickname. copy then
     * replaces the listed fields with the current state values, so any field not listed keeps the
     * value toUpdate gave it.
     */
    override suspend fun invoke(): ClubDashboardSnapshot = api.updateClubProfile(
        dashboard.profile.toUpdate(nickname.value).copy(
            avatarId = avatarId.value,
            avatarBadgeId = badgeId.value,
            profileFrameId = frameId.value,
            levelFrameId = levelFrameId.value,
            selectedStatusId = statusId.value,
            publicProfileEnabled = publicProfileEnabled.value,
            showInReferralLeaderboard = showInLeaderboard.value,
        ),
    )
}
