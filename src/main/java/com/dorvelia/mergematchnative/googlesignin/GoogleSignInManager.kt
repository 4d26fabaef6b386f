/*
 * Starts GoogleSignInActivity with a fresh random request id and keeps one pending record. The
 * activity trades that id for the client's sign-in intent through attachSignInActivity, which also
 * ties the record to that activity. The activity's result or failure comes back through
 * onActivityResult or onActivityFailure, matched by activity identity. finish clears the record
 * before calling the callback, so the next signIn can start. getInstance builds the manager lazily
 * around the application context.
 */
package com.dorvelia.mergematchnative.googlesignin

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.dorvelia.mergematchnative.R
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import java.util.UUID

/**
 * Runs one Google sign-in at a time through GoogleSignInActivity. Every member is used on the main
 * thread, where the bridge and the activity call it.
 */
class GoogleSignInManager private constructor(private val appContext: Context) {

    /**
     * Links the request id handed to the activity with the callback; activity stays null until
     * attachSignInActivity runs, and after that it decides whose result counts.
     */
    private class PendingSignIn(
        val id: String,
        val callback: (Result<GoogleSignInResult>) -> Unit,
        var activity: Activity? = null,
    )

    /**
     * Built on first use, so the first attach or signOut creates it; it asks for an ID token with
     * the web client id from resources.
     */
    private val client: GoogleSignInClient by lazy {
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(appContext.getString(R.string.google_signin_web_client_id))
            .build()
        GoogleSignIn.getClient(appContext, options)
    }

    private var pending: PendingSignIn? = null

    fun signIn(callback: (Result<GoogleSignInResult>) -> Unit) {
        if (pending != null) {
            // A second call while one is pending fails at once and leaves the first untouched.
            callback(Result.failure(ApiException(Status(GoogleSignInStatusCodes.SIGN_IN_CURRENTLY_IN_PROGRESS))))
            return
        }
        val signIn = PendingSignIn(UUID.randomUUID().toString(), callback)
        pending = signIn
        try {
            appContext.startActivity(
                Intent(appContext, GoogleSignInActivity::class.java)
                    .putExtra(GoogleSignInActivity.REQUEST_ID, signIn.id)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Exception) {
            // If the activity cannot start, finish clears the record so the next signIn is not
            // refused.
            finish(signIn, Result.failure(e))
        }
    }

    fun signOut(callback: (Result<Unit>) -> Unit) {
        // The listener runs on GoogleSignInMainThread, and the task's exception, if any, becomes
        // the failure.
        client.signOut().addOnCompleteListener(GoogleSignInMainThread) { task ->
            val error = task.exception
            callback(if (error == null) Result.success(Unit) else Result.failure(error))
        }
    }

    /** The sign-in intent for the activity serving the sign-in under way, or null for any other. */
    fun attachSignInActivity(activity: Activity, requestId: String): Intent? {
        // No pending sign-in, or a stale or foreign id, gives null.
        val signIn = pending?.takeIf { it.id == requestId } ?: return null
        signIn.activity = activity
        return client.signInIntent
    }

    fun onActivityResult(activity: Activity, resultCode: Int, data: Intent?) {
        val signIn = pending?.takeIf { it.activity === activity } ?: return
        val task = GoogleSignIn.getSignedInAccountFromIntent(data)
        // getResult throws ApiException for a cancelled or failed sign-in; runCatching turns that
        // into the failure passed on.
        finish(signIn, runCatching { GoogleSignInResult.fromAccount(task.getResult(ApiException::class.java)) })
    }

    fun onActivityFailure(activity: Activity, cause: Throwable) {
        val signIn = pending?.takeIf { it.activity === activity } ?: return
        finish(signIn, Result.failure(cause))
    }

    private fun finish(signIn: PendingSignIn, result: Result<GoogleSignInResult>) {
        // Identity check: a record already finished or replaced is ignored, so each callback runs
        // at most once.
        if (pending !== signIn) return
        pending = null
        signIn.callback(result)
    }

    companion object {
        @Volatile
        private var instance: GoogleSignInManager? = null

        /**
         * The volatile read skips the lock once an instance exists, and the second check inside
         * the lock keeps two threads from each building one.
         */
        fun getInstance(context: Context): GoogleSignInManager {
            return instance ?: synchronized(this) {
                instance ?: GoogleSignInManager(context.applicationContext).also { instance = it }
            }
        }

        fun getInstanceOrNull(): GoogleSignInManager? = instance
    }
}
