/*
 * Wraps a single uploadRequested flag, which is true unless set otherwise.
 */
package com.dorvelia.mergematchnative.playgames.model

data class PgsUploadRequestedResult(
    val uploadRequested: Boolean = true
)
