/*
 * Holds the profile fields and ID token of a signed-in Google account, built only through
 * fromAccount. fromAccount rejects an account lacking an ID or token and turns the other null
 * fields into empty strings; toJson serializes the result with Gson.
 */
package com.dorvelia.mergematchnative.googlesignin

import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.gson.Gson

class GoogleSignInResult private constructor(
    val userId: String,
    val email: String,
    val displayName: String,
    val givenName: String,
    val familyName: String,
    val photoUrl: String,
    val idToken: String,
) {
    /**
     * Unlike toString, the JSON includes idToken and every profile field.
     */
    fun toJson(): String = gson.toJson(this)
    /**
     * Shows only whether a token exists, so logging the object prints no token or profile data.
     */
    override fun toString(): String =
        "GoogleSignInResult(hasIdToken=${idToken.isNotEmpty()})"

    companion object {
        private val gson = Gson()
        fun fromAccount(account: GoogleSignInAccount): GoogleSignInResult {
            val stableId = account.id.orEmpty()
            val token = account.idToken.orEmpty()
            if (stableId.isBlank() || token.isBlank()) {
                throw GoogleSignInException(
                    "INVALID_RESPONSE",
                    "Missing Google account ID or ID token",
                )
            }
            return GoogleSignInResult(
                stableId,
                account.email.orEmpty(),
                account.displayName.orEmpty(),
                account.givenName.orEmpty(),
                account.familyName.orEmpty(),
                account.photoUrl?.toString().orEmpty(),
                token,
            )
        }
    }
}
