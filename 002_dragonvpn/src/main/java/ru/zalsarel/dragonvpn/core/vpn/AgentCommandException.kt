/*
 * Carries an agent error code; the message falls back to the code when null or blank.
 */
package ru.zalsarel.dragonvpn.core.vpn

class AgentCommandException(
    val code: String,
    safeMessage: String?,
) : IllegalStateException(safeMessage.takeUnless { it.isNullOrBlank() } ?: code)
