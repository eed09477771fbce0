package ru.zalsarel.dragonvpn.core.network

/** Default callback that accepts a string value and does nothing. */
internal val noOpStringCallback: suspend (String) -> Unit = {}
