/*
 * Immutable sign-in screen state holding the typed credentials and separate loading flags for
 * password, Google and Telegram attempts. It also holds the pending Telegram code and deep link.
 */
package ru.zalsarel.dragonvpn.screens

data class AuthState(
    val isLogin: Boolean = true,
    val email: String = "",
    val login: String = "",
    val password: String = "",
    val loading: Boolean = false,
    val googleLoading: Boolean = false,
    val telegramLoading: Boolean = false,
    val telegramDeepLink: String? = null,
    val telegramCode: String? = null,
    val error: String? = null,
    val showPassword: Boolean = false,
)
