/*
 * An item function that ignores its argument and always returns null.
 */
package ru.zalsarel.dragonvpn.screens

internal object ServerItemNullKey : ((Any?) -> Any?) {
    override fun invoke(item: Any?): Any? = null
}
