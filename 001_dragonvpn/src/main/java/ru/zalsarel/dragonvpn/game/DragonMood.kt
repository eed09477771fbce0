/*
 * Enumerates seven serializable dragon moods, encoded by constant name.
 */
package ru.zalsarel.dragonvpn.game

import kotlinx.serialization.Serializable

@Serializable
enum class DragonMood { Joyful, Sad, Angry, Sleepy, Calm, Curious, Playful }
