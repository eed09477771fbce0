/*
 * Applies key to items[index]; an out-of-range index throws.
 */
package ru.zalsarel.dragonvpn.screens

class ItemKeyLambda(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
