/*
 * Stand-in for Google sign-in's client (sign-in services are not rebuilt here). Its sign-in intent
 * asks the account picker of Google Play services for an account, naming the web client id of the
 * ID token; signing out always succeeds.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN)
                .setPackage("com.google.android.gms")
                .putExtra("serverClientId", options.serverClientId);
    }

    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
