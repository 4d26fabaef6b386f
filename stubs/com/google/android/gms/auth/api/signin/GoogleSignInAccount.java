/*
 * Stand-in for a signed-in Google account (sign-in services are not rebuilt here): the fields come
 * from the extras of the sign-in screen's result.
 */
package com.google.android.gms.auth.api.signin;

import android.net.Uri;
import android.os.Bundle;

public final class GoogleSignInAccount {
    private final Bundle extras;

    GoogleSignInAccount(Bundle extras) {
        this.extras = extras;
    }

    public String getId() {
        return extras.getString("id");
    }

    public String getIdToken() {
        return extras.getString("idToken");
    }

    public String getEmail() {
        return extras.getString("email");
    }

    public String getDisplayName() {
        return extras.getString("displayName");
    }

    public String getGivenName() {
        return extras.getString("givenName");
    }

    public String getFamilyName() {
        return extras.getString("familyName");
    }

    public Uri getPhotoUrl() {
        String url = extras.getString("photoUrl");
        return url == null ? null : Uri.parse(url);
    }
}
