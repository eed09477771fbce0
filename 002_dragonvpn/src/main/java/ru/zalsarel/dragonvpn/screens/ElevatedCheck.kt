/*
 * Reports Windows elevation, treating any exception from the privilege check as not elevated.
 */
package ru.zalsarel.dragonvpn.screens

import ru.zalsarel.dragonvpn.core.vpn.WindowsPrivilegeChecker

internal fun isElevatedOrFalse(): Boolean {
    return runCatching { WindowsPrivilegeChecker.isElevated() }.getOrDefault(false)
}
