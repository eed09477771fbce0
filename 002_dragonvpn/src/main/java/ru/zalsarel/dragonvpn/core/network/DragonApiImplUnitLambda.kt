package ru.zalsarel.dragonvpn.core.network

/** Default callback without arguments that does nothing. */
internal val noOpCallback: suspend () -> Unit = {}
