/*
 * Gives Unity static sign-in and sign-out entry points. Each call switches to the main thread,
 * registers a GoogleSignInUnityRequest under its requestId, resolves a GoogleSignInManager and
 * hands it the request. The request removes itself from the map when it completes, on success or
 * failure.
 */
package com.dorvelia.mergematchnative.googlesignin

import com.dorvelia.mergematchnative.core.UnityActivityResolver
import kotlin.jvm.JvmStatic

object UnityGoogleSignInBridge {
    /**
     * Read and written only inside GoogleSignInMainThread.execute blocks.
     */
    private val pendingRequests = mutableMapOf<String, GoogleSignInUnityRequest>()

    @JvmStatic
    fun signIn(requestId: String) {
        withManager(requestId) { manager, request ->
            manager.signIn { request.complete(it, GoogleSignInResult::toJson) }
        }
    }

    @JvmStatic
    fun signOut(requestId: String) {
        withManager(requestId) { manager, request ->
            manager.signOut { request.complete(it) { "{}" } }
        }
    }

    private fun withManager(
        requestId: String,
        action: (GoogleSignInManager, GoogleSignInUnityRequest) -> Unit
    ) {
        GoogleSignInMainThread.execute {
            // A repeated requestId that is still pending is dropped, and no callback is sent for
            // the second call.
            if (pendingRequests.containsKey(requestId)) return@execute

            val request = GoogleSignInUnityRequest(requestId) {
                pendingRequests.remove(requestId)
            }
            pendingRequests[requestId] = request

            try {
                // An existing manager is reused. Otherwise one is built from the Activity's
                // application context, and with no Activity the call fails with NO_ACTIVITY.
                val manager = GoogleSignInManager.getInstanceOrNull()
                    ?: UnityActivityResolver.getActivity()?.applicationContext?.let { context ->
                        GoogleSignInManager.getInstance(context)
                    }
                    ?: throw GoogleSignInException(
                        "NO_ACTIVITY",
                        "Cannot initialize Google sign-in without a host"
                    )

                action(manager, request)
            } catch (exception: Exception) {
                // Any exception here, including NO_ACTIVITY, completes the request as a failure,
                // so Unity still gets an error and the map entry is cleared.
                request.complete<Any>(Result.failure(exception)) { "{}" }
            }
        }
    }
}
