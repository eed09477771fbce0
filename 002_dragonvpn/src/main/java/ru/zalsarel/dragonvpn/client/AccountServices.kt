package ru.zalsarel.dragonvpn.client

/**
 * Copies every snapshot field unchanged except the nickname, which is trimmed even when the
 * default (the snapshot's own nickname) is used. Item and status ids are mapped onto the update's
 * differently named fields.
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
        avatarItemId = avatarId,
        avatarBadgeItemId = avatarBadgeId,
        profileFrameItemId = profileFrameId,
        levelFrameItemId = levelFrameId,
        statusEntitlementId = selectedStatusId
    )
