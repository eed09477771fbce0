/*
 * Turns a per-item key function into an index-based lookup over items.
 */
package ru.zalsarel.dragonvpn.screens

private fun itemKeyAt(key: (Any) -> Any, items: List<Any>): (Int) -> Any =
    { key(items[it]) }
