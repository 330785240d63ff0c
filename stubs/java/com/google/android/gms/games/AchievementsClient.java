// Stand-in for Google Play Games' AchievementsClient: unlocks and increments are kept (see Games).
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class AchievementsClient {
    private final SharedPreferences mPrefs;

    AchievementsClient(Context context) {
        mPrefs = context.getSharedPreferences(Games.PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void unlock(String id) {
        mPrefs.edit().putBoolean("unlocked:" + id, true).apply();
    }

    /**
     * Steps add up without a cap and never unlock, unlike the real client, which unlocks at the
     * total.
     */
    public void increment(String id, int numSteps) {
        mPrefs.edit().putInt("steps:" + id, mPrefs.getInt("steps:" + id, 0) + numSteps).apply();
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"));
    }
}
