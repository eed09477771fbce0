package ru.zalsarel.dragonvpn.core.vpn

/**
 * Marks a connect request whose reply could not be read, tagged with the generation
 * of that request.
 */
internal class AgentConnectReplyUnavailable(
    val generationId: Long,
    cause: Throwable,
) : IllegalStateException(cause.message, cause)
