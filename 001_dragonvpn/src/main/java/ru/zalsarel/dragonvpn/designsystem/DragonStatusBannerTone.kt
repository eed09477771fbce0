/*
 * The five visual tones a status banner can take.
 */
package ru.zalsarel.dragonvpn.designsystem

enum class DragonStatusBannerTone { Ready, Connecting, Protected, Error, Neutral }
