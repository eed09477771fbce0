package ru.zalsarel.dragonvpn.core.logging

/**
 * AppLogger over SafeLogger, so services log to the masked, rotated app log.
 */
object SafeAppLogger : AppLogger {
    override fun info(tag: String, message: String) = SafeLogger.info(tag, message)

    override fun warn(tag: String, message: String) = SafeLogger.warn(tag, message)

    override fun error(tag: String, message: String, throwable: Throwable?) = SafeLogger.error(tag, message, throwable)
}
