package ru.zalsarel.dragonvpn.core.network
