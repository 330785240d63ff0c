// Stand-in for play-services-auth's GoogleSignInAccount: an account known by its name.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String mDisplayName;

    GoogleSignInAccount(String displayName) {
        mDisplayName = displayName;
    }

    public String getDisplayName() {
        return mDisplayName;
    }
}
