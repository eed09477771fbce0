package ru.zalsarel.dragonvpn.client

/**
 * Copies every snapshot field unchanged except the nickname, which is trimmed even when the
 * default (the snapshot's own nickname) is used.
 */
fun ClubProfileSnapshot.toUpdate(nickname: String = this.nickname): ClubProfileUpdate =
    ClubProfileUpdate(
        nickname = nickname.trim(),
        country = country,
        language = language,
        publicProfileEnabled = publicProfileEnabled,
        showInReferralLeaderboard = showInReferralLeaderboard,
        avatarEnabled = avatarEnabled,
        avatarBadgeEnabled = avatarBadgeEnabled,
        profileFrameEnabled = profileFrameEnabled,
        statusEnabled = statusEnabled,
        levelFrameEnabled = levelFrameEnabled,
        avatarId = avatarId,
        avatarBadgeId = avatarBadgeId,
        profileFrameId = profileFrameId,
        levelFrameId = levelFrameId,
        selectedStatusId = selectedStatusId
    )
