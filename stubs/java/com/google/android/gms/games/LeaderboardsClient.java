// Stand-in for Google Play Games' LeaderboardsClient: submitted scores are kept (see Games); a
// score is a new best of a time span when it beats every kept score of that span (daily: last
// 24 h, weekly: last 7 days).
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class LeaderboardsClient {
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;

    private final SharedPreferences mPrefs;

    LeaderboardsClient(Context context) {
        mPrefs = context.getSharedPreferences(Games.PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void submitScore(String leaderboardId, long score) {
        String scores = mPrefs.getString("scores:" + leaderboardId, "");
        String entry = System.currentTimeMillis() + ":" + score;
        mPrefs.edit().putString("scores:" + leaderboardId, scores.isEmpty() ? entry : scores + "," + entry).apply();
    }

    public Task<ScoreSubmissionData> submitScoreImmediate(String leaderboardId, long score) {
        boolean[] newBest = new boolean[3];
        for (int timeSpan = 0; timeSpan < newBest.length; timeSpan++) {
            // A higher score always counts as better here, whatever sort order the real
            // leaderboard is set up with.
            newBest[timeSpan] = score > bestScore(leaderboardId, timeSpan);
        }
        submitScore(leaderboardId, score);
        return Tasks.forResult(new ScoreSubmissionData(score, newBest));
    }

    /**
     * The collection argument is ignored, so every call reads the one local player's kept scores.
     */
    public Task<AnnotatedData<LeaderboardScore>> loadCurrentPlayerLeaderboardScore(String leaderboardId, int timeSpan, int collection) {
        final long best = bestScore(leaderboardId, timeSpan);
        LeaderboardScore score = best == Long.MIN_VALUE ? null : () -> best;
        return Tasks.forResult(new AnnotatedData<>(score));
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS"));
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId, int timeSpan) {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES")
                .putExtra("leaderboardId", leaderboardId).putExtra("timeSpan", timeSpan));
    }

    // The highest kept score of the time span, or Long.MIN_VALUE when there is none.
    private long bestScore(String leaderboardId, int timeSpan) {
        long now = System.currentTimeMillis();
        // Spans are rolling windows here, while the real daily and weekly leaderboards reset at
        // fixed times.
        long since = timeSpan == LeaderboardVariant.TIME_SPAN_DAILY ? now - DAY_MILLIS
                : timeSpan == LeaderboardVariant.TIME_SPAN_WEEKLY ? now - 7 * DAY_MILLIS : Long.MIN_VALUE;
        long best = Long.MIN_VALUE;
        for (String entry : mPrefs.getString("scores:" + leaderboardId, "").split(",")) {
            if (entry.isEmpty()) continue;
            String[] parts = entry.split(":");
            if (Long.parseLong(parts[0]) >= since) {
                best = Math.max(best, Long.parseLong(parts[1]));
            }
        }
        return best;
    }
}
