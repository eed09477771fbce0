/*
 * Serializable request body holding four required strings: a code, redirect URI, code verifier and
 * state.
 */
package ru.zalsarel.dragonvpn.core.network

import kotlinx.serialization.Serializable

@Serializable
data class GoogleCodeLoginRequest(
    val code: String,
    val redirectUri: String,
    val codeVerifier: String,
    val state: String,
)
