/*
 * A content-type function that ignores its argument and always returns null.
 */
package ru.zalsarel.dragonvpn.screens

private val NullContentType: (Any?) -> Any? = { null }
