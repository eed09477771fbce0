/*
 * A single shared function that ignores its argument and returns null.
 */
package ru.zalsarel.dragonvpn.screens

object NullItemLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
