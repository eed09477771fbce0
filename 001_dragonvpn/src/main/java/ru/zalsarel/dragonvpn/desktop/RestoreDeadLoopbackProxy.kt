/*
 * Delegates to the system proxy controller's dead loopback proxy repair.
 */
package ru.zalsarel.dragonvpn.desktop

import ru.zalsarel.dragonvpn.core.vpn.SystemProxyController

internal fun restoreDeadLoopbackProxy() {
    SystemProxyController.restoreDeadLoopbackProxyIfNeeded()
}
