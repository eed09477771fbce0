/*
 * Reports whether elevated privileges are held; implementations decide how this is checked.
 */
package ru.zalsarel.dragonvpn.core.vpn

interface PrivilegeChecker {
    fun isElevated(): Boolean
}
