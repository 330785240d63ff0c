// Stand-in for play-services-auth's GoogleSignIn: the signed-in account is kept in the app's
// SharedPreferences; the sign-in screen is the host's (a test or the start example).
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    // Extra of the sign-in screen's result Intent holding the chosen account's name; none = cancelled.
    public static final String EXTRA_ACCOUNT_NAME = AccountManager.KEY_ACCOUNT_NAME;
    // Extra of the result Intent holding a failed sign-in's status code instead of an account.
    public static final String EXTRA_STATUS_CODE = "statusCode";

    private static final String PREFS_NAME = "google_sign_in";
    private static final String KEY_ACCOUNT_NAME = "account_name";

    // getSignedInAccountFromIntent takes no context, so the last client's application context is used.
    private static Context sContext;

    private GoogleSignIn() {}

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        sContext = context.getApplicationContext();
        return new GoogleSignInClient(sContext);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String name = prefs(context).getString(KEY_ACCOUNT_NAME, null);
        return name == null ? null : new GoogleSignInAccount(name);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data != null && data.hasExtra(EXTRA_STATUS_CODE)) {
            return Tasks.forException(new ApiException(new Status(data.getIntExtra(EXTRA_STATUS_CODE, 0))));
        }
        String name = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT_NAME);
        if (name == null) {
            return Tasks.forException(new ApiException(new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)));
        }
        prefs(sContext).edit().putString(KEY_ACCOUNT_NAME, name).apply();
        return Tasks.forResult(new GoogleSignInAccount(name));
    }

    static void signOut(Context context) {
        prefs(context).edit().remove(KEY_ACCOUNT_NAME).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
