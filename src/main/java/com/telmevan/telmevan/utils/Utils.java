package com.telmevan.telmevan.utils;

import android.content.Context;

import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.leaderboard.LeaderboardScore;

import java.util.Random;

public class Utils {
    private static final Random sRandom = new Random();

    /**
     * Returns a random number between min and max, both included.
     */
    public static int randInt(int min, int max) {
        return sRandom.nextInt((max - min) + 1) + min;
    }

    /**
     * Converts a dp value to pixels using the display density.
     */
    public static float convertDpToPixel(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static boolean isScoreResultValid(AnnotatedData<LeaderboardScore> scoreResult) {
        return scoreResult != null && scoreResult.get() != null;
    }
}
