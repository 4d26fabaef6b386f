/*
 * Delivers the outcome of one Unity request at most once, on the main thread: the result is
 * serialized, the completion hook runs, then Unity receives either the payload or an error code
 * and message from GoogleSignInException.fromSdk.
 */
package com.dorvelia.mergematchnative.googlesignin

import com.dorvelia.mergematchnative.core.UnityCallback

internal class GoogleSignInUnityRequest(
    private val requestId: String,
    private val onCompleted: () -> Unit
) {
    private var completed = false

    fun <T> complete(result: Result<T>, serialize: (T) -> String) {
        GoogleSignInMainThread.execute {
            if (completed) return@execute

            // If serialize throws, the failure becomes the payload, so Unity gets an error instead
            // of a crash.
            val payload = result.mapCatching(serialize)
            completed = true
            // Runs before Unity is notified, so the owner can release the requestId first.
            onCompleted()

            val exception = payload.exceptionOrNull()
            if (exception == null) {
                UnityCallback.sendSuccess(requestId, payload.getOrThrow())
            } else {
                val error = GoogleSignInException.fromSdk(exception)
                UnityCallback.sendError(requestId, error.errorCode, error.message.orEmpty())
            }
        }
    }
}
