/*
 * Carries a string error code beside the message, and fromSdk turns any sign-in failure into one.
 * A GoogleSignInException passes through unchanged, an ApiException gets a code from its status
 * code, and anything else becomes SDK_ERROR.
 */
package com.dorvelia.mergematchnative.googlesignin

import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes

class GoogleSignInException(
    val errorCode: String,
    message: String,
) : Exception(message) {

    companion object {
        fun fromSdk(exception: Throwable): GoogleSignInException {
            if (exception is GoogleSignInException) return exception
            val apiException = exception as? ApiException
            val code = when (apiException?.statusCode) {
                CommonStatusCodes.CANCELED,
                GoogleSignInStatusCodes.SIGN_IN_CANCELLED -> "CANCELLED"
                CommonStatusCodes.NETWORK_ERROR -> "NETWORK_ERROR"
                CommonStatusCodes.DEVELOPER_ERROR -> "CONFIGURATION_ERROR"
                CommonStatusCodes.SIGN_IN_REQUIRED -> "NO_CREDENTIAL"
                GoogleSignInStatusCodes.SIGN_IN_CURRENTLY_IN_PROGRESS -> "IN_PROGRESS"
                else -> "SDK_ERROR"
            }
            // The message holds only the class name and status code, never the cause's own text;
            // an IllegalStateException yields SDK_ERROR with "Google sign-in operation failed
            // (IllegalStateException)".
            return GoogleSignInException(
                code,
                "Google sign-in operation failed (${exception.javaClass.simpleName}${apiException?.statusCode?.let { ": $it" } ?: ""})",
            )
        }
    }
}
