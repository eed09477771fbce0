package ru.zalsarel.dragonvpn.client

/**
 * Trims value; a null or blank value leaves any existing entry for key untouched.
 */
internal fun MutableMap<String, String>.putIfNotBlank(key: String, value: String?) {
    val normalized = value?.trim().orEmpty()
    if (normalized.isNotEmpty()) put(key, normalized)
}
