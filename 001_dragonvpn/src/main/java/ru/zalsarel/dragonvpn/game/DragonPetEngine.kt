package ru.zalsarel.dragonvpn.game

/**
 * The pet's rules as pure functions of a state and a time, so callers pass the clock.
 */
object DragonPetEngine {
    const val TICK_MS: Long = 15 * 60 * 1000L
    const val MESS_INTERVAL_MINUTES: Double = 180.0
    const val MAX_MESSES: Int = 5

    /**
     * Applies every whole 15-minute tick since lastUpdatedEpochMs; the remainder stays for the next
     * call. A state never updated (0) or dated in the future is only stamped with now.
     */
    fun elapse(state: DragonPetState, nowEpochMs: Long): DragonPetState {
        if (state.lastUpdatedEpochMs <= 0 || nowEpochMs < state.lastUpdatedEpochMs) {
            return state.copy(lastUpdatedEpochMs = nowEpochMs)
        }
        val ticks = (nowEpochMs - state.lastUpdatedEpochMs) / TICK_MS
        var next = state
        for (i in 0 until ticks) next = tick(next)
        return next.copy(lastUpdatedEpochMs = state.lastUpdatedEpochMs + ticks * TICK_MS)
    }

    private fun tick(state: DragonPetState): DragonPetState {
        // A sleeping dragon gains energy and wakes up once it is full.
        val energy = clamp(if (state.sleeping) state.energy + 3 else state.energy - 1)
        var messes = state.messCount
        var minutes = state.minutesSinceLastMess + TICK_MS / 60_000.0
        if (minutes >= MESS_INTERVAL_MINUTES) {
            messes = (messes + 1).coerceAtMost(MAX_MESSES)
            minutes -= MESS_INTERVAL_MINUTES
        }
        return state.copy(
            hunger = clamp(state.hunger - 1),
            cleanliness = clamp(state.cleanliness - 1),
            energy = energy,
            sleeping = state.sleeping && energy < 100,
            growthHours = state.growthHours + TICK_MS / 3_600_000.0,
            messCount = messes,
            minutesSinceLastMess = minutes,
        )
    }

    /** Brings the state up to now, then applies the action; any action but Sleep wakes the dragon. */
    fun apply(state: DragonPetState, action: DragonAction, nowEpochMs: Long): DragonPetState {
        val s = elapse(state, nowEpochMs).copy(sleeping = false)
        return when (action) {
            DragonAction.Feed -> s.copy(hunger = clamp(s.hunger + 25))
            DragonAction.Play -> s.copy(mood = clamp(s.mood + 15), bond = clamp(s.bond + 2))
            DragonAction.Pet -> s.copy(mood = clamp(s.mood + 8), bond = clamp(s.bond + 4))
            DragonAction.Bathe -> s.copy(cleanliness = clamp(s.cleanliness + 30))
            DragonAction.Sleep -> s.copy(energy = clamp(s.energy + 10), sleeping = true)
            DragonAction.Clean -> s.copy(cleanliness = clamp(s.cleanliness + 10), messCount = 0, minutesSinceLastMess = 0.0)
            DragonAction.Explore -> s.copy(mood = clamp(s.mood + 10), bond = clamp(s.bond + 3))
        }
    }

    fun moodOf(state: DragonPetState): DragonMood = when {
        state.sleeping -> DragonMood.Sleepy
        state.hunger < 25 -> DragonMood.Angry
        state.cleanliness < 25 || state.mood < 30 || state.messCount >= 3 -> DragonMood.Sad
        state.energy < 25 -> DragonMood.Sleepy
        state.mood >= 80 && state.energy >= 60 -> DragonMood.Playful
        state.mood >= 70 -> DragonMood.Joyful
        state.mood >= 50 && state.energy >= 50 -> DragonMood.Curious
        else -> DragonMood.Calm
    }

    fun stageOf(growthHours: Double): DragonGrowthStage =
        DragonGrowthStage.entries.lastOrNull { growthHours >= it.requiredHours } ?: DragonGrowthStage.Hatchling

    private fun clamp(value: Int): Int = value.coerceIn(0, 100)
}
