/*
 * Turns an item-based key function into an index-based one for the grid by reading items[index].
 */
package ru.zalsarel.dragonvpn.screens

internal class ServerItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : ((Int) -> Any) {
    override fun invoke(index: Int): Any = key(items[index])
}
