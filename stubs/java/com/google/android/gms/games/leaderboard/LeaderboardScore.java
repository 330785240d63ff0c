// Stand-in for Google Play Games' LeaderboardScore: the player's score on a leaderboard.
package com.google.android.gms.games.leaderboard;

public interface LeaderboardScore {
    long getRawScore();
}
