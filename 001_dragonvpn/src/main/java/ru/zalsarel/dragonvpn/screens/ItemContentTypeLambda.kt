/*
 * Maps a grid index to its item's content type via items.
 */
package ru.zalsarel.dragonvpn.screens

class ItemContentTypeLambda(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
