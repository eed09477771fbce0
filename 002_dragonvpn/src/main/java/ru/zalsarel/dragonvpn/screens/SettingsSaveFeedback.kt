/*
 * Outcome text for a settings save; the factory fills exactly one field and leaves the other null.
 */
package ru.zalsarel.dragonvpn.screens

data class SettingsSaveFeedback(
    val successMessage: String? = null,
    val errorMessage: String? = null
)
