/*
 * Classifies a failed API call by its HTTP status, keeping the raw status and any server code.
 */
package ru.zalsarel.dragonvpn.client

data class ApiFailure(
    val kind: ApiFailureKind,
    val httpStatus: Int? = null,
    val serverCode: String? = null,
) {
    companion object {
        fun fromHttpStatus(status: Int, serverCode: String? = null): ApiFailure {
            // Unlisted statuses such as 400 map to UNKNOWN, and every status from 500 to 599 maps
            // to UNAVAILABLE.
            val kind = when (status) {
                401 -> ApiFailureKind.UNAUTHORIZED
                403 -> ApiFailureKind.FORBIDDEN
                404 -> ApiFailureKind.NOT_FOUND
                409 -> ApiFailureKind.CONFLICT
                422 -> ApiFailureKind.VALIDATION
                429 -> ApiFailureKind.RATE_LIMITED
                in 500..599 -> ApiFailureKind.UNAVAILABLE
                else -> ApiFailureKind.UNKNOWN
            }
            // Server codes are trimmed, and a blank one is stored as null.
            return ApiFailure(kind, status, serverCode?.trim()?.takeIf { it.isNotEmpty() })
        }
    }
}
