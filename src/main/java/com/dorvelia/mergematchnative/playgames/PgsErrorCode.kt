package com.dorvelia.mergematchnative.playgames

/** Stable PGS bridge error codes. */
object PgsErrorCode {
    /**
     * These values are passed to UnityCallback.sendError, so renaming one changes what Unity
     * receives.
     */
    const val INVALID_ARGUMENT = "INVALID_ARGUMENT"
    const val NOT_AUTHENTICATED = "NOT_AUTHENTICATED"
    const val TIMEOUT = "TIMEOUT"
    const val CANCELED = "CANCELED"
    const val WEB_CLIENT_ID_MISSING = "WEB_CLIENT_ID_MISSING"
    /** Returned when the Android Activity reference required by a PGS API call is unavailable. */
    const val ACTIVITY_UNAVAILABLE = "ACTIVITY_UNAVAILABLE"
    const val CONFIG_ERROR = "CONFIG_ERROR"
    const val PGS_API_ERROR = "PGS_API_ERROR"
}
