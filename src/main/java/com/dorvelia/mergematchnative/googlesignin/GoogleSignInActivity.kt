/*
 * Hosts the Google sign-in screen for GoogleSignInManager. onCreate asks the manager for a sign-in
 * Intent tied to the request id extra and starts it for a result. onActivityResult hands the
 * result back to the manager and finishes, and onDestroy reports a failure cause to the manager.
 * If the Intent is missing or cannot be started, the manager is told and the activity closes
 * through close.
 */
package com.dorvelia.mergematchnative.googlesignin

import android.app.Activity
import android.content.Intent
import android.os.Bundle

class GoogleSignInActivity : Activity() {
    companion object {
        const val REQUEST_ID = "google_signin_request_id"
        private const val SIGN_IN_REQUEST_CODE = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val manager = GoogleSignInManager.getInstanceOrNull()
        val intent = manager?.attachSignInActivity(
            this,
            intent.getStringExtra(REQUEST_ID).orEmpty(),
        )
        // A non-null savedInstanceState means the activity was recreated, so it reports
        // NO_ACTIVITY and closes instead of starting a second sign-in.
        if (intent == null || savedInstanceState != null) {
            manager?.onActivityFailure(this, lostActivity())
            close(cancel = true)
            return
        }

        try {
            @Suppress("DEPRECATION")
            startActivityForResult(intent, SIGN_IN_REQUEST_CODE)
        } catch (e: Exception) {
            manager?.onActivityFailure(this, e)
            close(cancel = true)
        }
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SIGN_IN_REQUEST_CODE) {
            GoogleSignInManager.getInstanceOrNull()?.onActivityResult(this, resultCode, data)
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Every destroy reports to the manager: CANCELLED when the activity is finishing,
        // NO_ACTIVITY when the system destroys it without finishing.
        val cause = if (isFinishing) {
            GoogleSignInException("CANCELLED", "Google sign-in cancelled")
        } else {
            lostActivity()
        }
        GoogleSignInManager.getInstanceOrNull()?.onActivityFailure(this, cause)
    }

    internal fun close(cancel: Boolean) {
        // An already destroyed activity is skipped; otherwise finishActivity stops the child
        // started with the sign-in request code before this activity finishes.
        if (isDestroyed) return
        try {
            if (cancel) {
                @Suppress("DEPRECATION")
                finishActivity(SIGN_IN_REQUEST_CODE)
            }
        } catch (_: Exception) {
            // A failed cancellation is ignored; the activity still finishes.
        } finally {
            finish()
        }
    }

    private fun lostActivity() = GoogleSignInException(
        "NO_ACTIVITY",
        "Google sign-in Activity was recreated or destroyed",
    )
}
