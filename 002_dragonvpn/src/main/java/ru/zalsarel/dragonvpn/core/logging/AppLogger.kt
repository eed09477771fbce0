/*
 * Declares a three-level logging contract (info, warn, error) that takes a tag, a message and, for
 * errors, an optional throwable.
 */
package ru.zalsarel.dragonvpn.core.logging

interface AppLogger {
    fun info(tag: String, message: String)
    fun warn(tag: String, message: String)
    fun error(tag: String, message: String, throwable: Throwable? = null)
}
