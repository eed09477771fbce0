/*
 * Three values describing a load: loading, content, or an error message (null when none).
 */
package ru.zalsarel.dragonvpn.screens

data class ClubLoadPresentation(
    val showLoading: Boolean,
    val showContent: Boolean,
    val errorMessage: String?,
)
