package ru.zalsarel.dragonvpn.desktop

import androidx.compose.ui.window.application

fun main() = application { ComposableSingletonsMain.applicationContent(this) }
