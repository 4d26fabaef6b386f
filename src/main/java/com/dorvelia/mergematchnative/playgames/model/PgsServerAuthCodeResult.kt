/*
 * Wraps one required, non-null authCode string, which has no default.
 */
package com.dorvelia.mergematchnative.playgames.model

data class PgsServerAuthCodeResult(
    val authCode: String
)
