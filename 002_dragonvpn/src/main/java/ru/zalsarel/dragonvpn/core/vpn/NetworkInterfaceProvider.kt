/*
 * Supplies a list of strings for the physical interfaces that are up, and can be implemented as a
 * lambda.
 */
package ru.zalsarel.dragonvpn.core.vpn

fun interface NetworkInterfaceProvider {
    fun physicalUpInterfaces(): List<String>
}
