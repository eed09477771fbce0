/*
 * Failure categories that ApiFailure.fromHttpStatus assigns from HTTP status codes.
 */
package ru.zalsarel.dragonvpn.client

enum class ApiFailureKind {
    UNAUTHORIZED,
    FORBIDDEN,
    NOT_FOUND,
    CONFLICT,
    VALIDATION,
    RATE_LIMITED,
    UNAVAILABLE,
    UNKNOWN,
}
