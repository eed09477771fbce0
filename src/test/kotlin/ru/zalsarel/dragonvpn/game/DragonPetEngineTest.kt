/*
 * Checks DragonPetEngine's functions apply, elapse, moodOf and stageOf on states with fixed
 * timestamps. start is a fixed epoch in milliseconds and hour is one hour in milliseconds, so
 * every time is start plus multiples of these.
 */
package ru.zalsarel.dragonvpn.game

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class DragonPetEngineTest {
    private val start = 1_700_000_000_000L
    private val hour = 3_600_000L

    @Test
    fun actionsChangeTheirStatsWithinBounds() {
        // Feeding at hunger 90 must stop at 100, and cleaning must clear both messes and give
        // cleanliness 94.
        val state = DragonPetState(hunger = 90, messCount = 2, minutesSinceLastMess = 40.0, lastUpdatedEpochMs = start)
        assertEquals(100, DragonPetEngine.apply(state, DragonAction.Feed, start).hunger)
        val cleaned = DragonPetEngine.apply(state, DragonAction.Clean, start)
        assertEquals(0, cleaned.messCount)
        assertEquals(94, cleaned.cleanliness)
        // Sleep sets sleeping and the mood Sleepy, and petting a sleeping dragon wakes it.
        val asleep = DragonPetEngine.apply(state, DragonAction.Sleep, start)
        assertTrue(asleep.sleeping)
        assertEquals(DragonMood.Sleepy, DragonPetEngine.moodOf(asleep))
        assertFalse(DragonPetEngine.apply(asleep, DragonAction.Pet, start).sleeping)
    }

    @Test
    fun elapsedTimeDecaysStatsAndAddsGrowthAndMesses() {
        val state = DragonPetState(lastUpdatedEpochMs = start)
        // Over 6 h 10 min the defaults of 72, 84 and 76 each lose 24, growth gains 6.0 hours and
        // two messes appear. lastUpdatedEpochMs advances by whole hours only.
        val later = DragonPetEngine.elapse(state, start + 6 * hour + 10 * 60_000)
        assertEquals(72 - 24, later.hunger)
        assertEquals(84 - 24, later.cleanliness)
        assertEquals(76 - 24, later.energy)
        assertEquals(6.0, later.growthHours)
        assertEquals(2, later.messCount)
        // The ten minutes short of a tick are left for the next call.
        assertEquals(start + 6 * hour, later.lastUpdatedEpochMs)
        // After 200 hours hunger is expected to be held at 0 rather than going negative, with the
        // mood Angry.
        assertEquals(0, DragonPetEngine.elapse(state, start + 200 * hour).hunger)
        assertEquals(DragonMood.Angry, DragonPetEngine.moodOf(DragonPetEngine.elapse(state, start + 200 * hour)))
        // Two hours asleep must restore energy to 100 and wake the dragon.
        val slept = DragonPetEngine.elapse(state.copy(sleeping = true), start + 2 * hour)
        assertEquals(100, slept.energy)
        assertFalse(slept.sleeping)
    }

    @Test
    fun stageIsTheLastReachedThreshold() {
        // 23.9 hours is still Hatchling and 24.0 is Young. The Adolescent threshold lies at or
        // below 239, and any larger value stays at the last stage, Adult.
        assertEquals(DragonGrowthStage.Hatchling, DragonPetEngine.stageOf(23.9))
        assertEquals(DragonGrowthStage.Young, DragonPetEngine.stageOf(24.0))
        assertEquals(DragonGrowthStage.Adolescent, DragonPetEngine.stageOf(239.0))
        assertEquals(DragonGrowthStage.Adult, DragonPetEngine.stageOf(10_000.0))
    }
}
