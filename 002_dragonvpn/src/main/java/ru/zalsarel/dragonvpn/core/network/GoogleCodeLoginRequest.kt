/*
 * Serializable request body carrying a Google authorization code, redirect URI, verifier and
 * state.
 */
package ru.zalsarel.dragonvpn.core.network

import kotlinx.serialization.Serializable

@Serializable
data class GoogleCodeLoginRequest(val code: String, val redirectUri: String, val codeVerifier: String, val state: String)
