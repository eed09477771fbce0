/*
 * Adapts an item-based content-type function to the grid's index-based form by reading
 * items[index].
 */
package ru.zalsarel.dragonvpn.screens

internal class ServerItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
