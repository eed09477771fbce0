/*
 * Checks DragonPetStorage on a JSON file in a fresh temporary directory: a saved state must load
 * back equal, and a file with unknown keys and missing keys must load with the missing fields at
 * their defaults. An unparseable file must load as the default state.
 */
package ru.zalsarel.dragonvpn.game

import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals

class DragonPetStorageTest {
    private val file = File(createTempDirectory().toFile(), "dragon-pet.json")
    private val storage = DragonPetStorage(file)

    @Test
    fun stateRoundTripsAndMissingFieldsTakeDefaults() {
        val state = DragonPetState(schemaVersion = 2, name = "Дым", hunger = 10, overlayShown = true, achievements = setOf("first"), lastUpdatedEpochMs = 5)
        storage.save(state)
        assertEquals(state, storage.load())
        // futureField must be ignored and bond taken, with all other fields defaulted.
        file.writeText("""{"schemaVersion":2,"name":"Дым","bond":40,"futureField":1}""")
        assertEquals(DragonPetState(schemaVersion = 2, name = "Дым", bond = 40), storage.load())
    }

    @Test
    fun unreadableFileGivesDefaults() {
        file.writeText("{not json")
        assertEquals(DragonPetState(), storage.load())
    }
}
