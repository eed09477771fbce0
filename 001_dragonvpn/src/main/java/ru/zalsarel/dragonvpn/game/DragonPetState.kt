/*
 * Holds one immutable, serializable snapshot of pet stats, flags and display settings; any change
 * means building a new instance, for example with copy.
 */
package ru.zalsarel.dragonvpn.game

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that leaves out any
 * field, and calling the constructor with no arguments gives the starting state, with
 * lastUpdatedEpochMs at zero.
 */
@Serializable
data class DragonPetState(
    val schemaVersion: Int = 1,
    val name: String = "Искра",
    val hunger: Int = 72,
    val cleanliness: Int = 84,
    val energy: Int = 76,
    val mood: Int = 74,
    val bond: Int = 12,
    val growthHours: Double = 0.0,
    val sleeping: Boolean = false,
    val messCount: Int = 0,
    val minutesSinceLastMess: Double = 0.0,
    val achievements: Set<String> = emptySet(),
    val overlayShown: Boolean = false,
    val flightEnabled: Boolean = true,
    val overlayScale: Float = 1f,
    val flightSpeed: Float = 1f,
    val soundEnabled: Boolean = false,
    val reducedMotion: Boolean = false,
    val lastUpdatedEpochMs: Long = 0,
)
