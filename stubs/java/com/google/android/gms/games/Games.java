// Stand-in for Google Play Games' Games entry point (play-services-games). The clients keep
// achievements and scores in the app's SharedPreferences file "play_games": keys
// "unlocked:<id>" (boolean), "steps:<id>" (int) and "scores:<leaderboardId>" (submitted scores as
// "<epoch millis>:<score>" entries joined by ',').
package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class Games {
    static final String PREFS_NAME = "play_games";

    private Games() {}

    public static AchievementsClient getAchievementsClient(Context context, GoogleSignInAccount account) {
        return new AchievementsClient(context);
    }

    public static LeaderboardsClient getLeaderboardsClient(Context context, GoogleSignInAccount account) {
        return new LeaderboardsClient(context);
    }

    public static PlayersClient getPlayersClient(Context context, GoogleSignInAccount account) {
        return new PlayersClient(account);
    }

    public static GamesClient getGamesClient(Context context, GoogleSignInAccount account) {
        return new GamesClient();
    }
}
