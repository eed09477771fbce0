/*
 * Trims a raw subscription key and returns null when nothing remains.
 */
package ru.zalsarel.dragonvpn.client

object ClientAuthPolicy {
    fun normalizeSubscriptionKey(rawKey: String): String? {
        return rawKey.trim().takeIf { it.isNotEmpty() }
    }
}
