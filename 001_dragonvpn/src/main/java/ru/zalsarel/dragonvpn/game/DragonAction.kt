/*
 * Enumerates seven dragon actions, which kotlinx serialization encodes by name.
 */
package ru.zalsarel.dragonvpn.game

import kotlinx.serialization.Serializable

@Serializable
enum class DragonAction { Feed, Play, Pet, Bathe, Sleep, Clean, Explore }
