/*
 * Abstracts a source of traffic readings whose sample result may be null.
 */
package ru.zalsarel.dragonvpn.core.vpn

interface TrafficSampler {
    fun sample(): TrafficSample?
}
