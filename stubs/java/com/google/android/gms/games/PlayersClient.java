// Stand-in for Google Play Games' PlayersClient: the current player is the signed-in account.
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {
    private final GoogleSignInAccount mAccount;

    PlayersClient(GoogleSignInAccount account) {
        mAccount = account;
    }

    public Task<Player> getCurrentPlayer() {
        String name = mAccount.getDisplayName();
        return Tasks.forResult(new Player(String.format("g%010d", name.hashCode() & 0x7fffffff), name));
    }
}
