/*
 * Holds the auth screen's input and progress as one immutable value. The defaults describe an
 * empty login form with nothing loading and no error.
 */
package ru.zalsarel.dragonvpn.screens

/**
 * Separate loading flags let the password, Google and Telegram flows show progress independently.
 */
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
    val useSubscriptionKey: Boolean = false,
    val subscriptionKey: String = "",
)
