/*
 * API failure carrying the status and the server detail; humanMessage becomes the exception
 * message.
 */
package ru.zalsarel.dragonvpn.core.network

class ApiException(
    val status: Int,
    val detail: String,
    humanMessage: String,
) : Exception(humanMessage)
