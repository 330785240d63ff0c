// Stand-in for play-services-auth's GoogleSignInOptions: the games sign-in options, nothing else.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions();

    private GoogleSignInOptions() {}

    public static final class Builder {
        private final GoogleSignInOptions mOptions;

        public Builder(GoogleSignInOptions options) {
            mOptions = options;
        }

        /**
         * The given instance comes back as is, where the real builder builds a new one.
         */
        public GoogleSignInOptions build() {
            return mOptions;
        }
    }
}
