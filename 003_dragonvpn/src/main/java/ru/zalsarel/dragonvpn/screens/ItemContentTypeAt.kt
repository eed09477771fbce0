/*
 * Turns a per-item content-type function into an index-based lookup over items.
 */
package ru.zalsarel.dragonvpn.screens

private fun itemContentTypeAt(contentType: (Any) -> Any?, items: List<Any>): (Int) -> Any? =
    { contentType(items[it]) }
