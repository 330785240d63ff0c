/*
 * Reads and writes single settings and progress values, each under its own key in the app's
 * default shared preferences. Every getter supplies its own default when the key is absent, and
 * every setter writes with apply(), so callers do not wait for the disk write. The two increment
 * methods read the current value and then store it plus one. The avatar getter turns a stored name
 * into a drawable resource id instead of returning the string.
 */
package com.telmevan.telmevan.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.telmevan.telmevan.model.Constants;

/**
 * Settings and local progress, kept in the app's default shared preferences.
 */
public class PrefUtils {
    private static final String PREF_DEVICE_ID = "device_id";
    private static final String PREF_TOKEN = "token";
    private static final String PREF_API_URL = "api_url";
    private static final String PREF_SOUND_ENABLED = "sound_enabled";
    private static final String PREF_SIGN_IN_CANCELLED_COUNT = "sign_in_cancelled_count";
    private static final String PREF_AVATAR = "avatar";
    private static final String PREF_APP_LAUNCH_COUNT = "app_launch_count";
    private static final String PREF_HIGH_SCORE_QUIZ = "high_score_quiz";
    private static final String PREF_SURVIVAL_STREAK = "survival_streak";
    private static final String PREF_SKILL_RANK = "skill_rank";
    private static final String PREF_FEUD_TUTORIAL_SHOWN = "feud_tutorial_shown";

    /**
     * The preferences are looked up again on every call; this class caches nothing.
     */
    private static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * -1 means no device id has been stored yet.
     */
    public static int getDeviceId(Context context) {
        return getPrefs(context).getInt(PREF_DEVICE_ID, -1);
    }

    public static void setDeviceId(int deviceId, Context context) {
        getPrefs(context).edit().putInt(PREF_DEVICE_ID, deviceId).apply();
    }

    public static String getToken(Context context) {
        return getPrefs(context).getString(PREF_TOKEN, null);
    }

    public static void setToken(String token, Context context) {
        getPrefs(context).edit().putString(PREF_TOKEN, token).apply();
    }

    /**
     * A stored URL wins over the built-in one, which is chosen by Constants.IS_RELEASE; AdsTest
     * points the app at its local server through setApiUrl this way.
     */
    public static String getApiUrl(Context context) {
        return getPrefs(context).getString(PREF_API_URL,
                Constants.IS_RELEASE ? Constants.API_URL_PROD : Constants.API_URL_DEV);
    }

    public static void setApiUrl(Context context, String apiUrl) {
        getPrefs(context).edit().putString(PREF_API_URL, apiUrl).apply();
    }

    /**
     * Sound counts as on until it is switched off. The result is a boxed Boolean.
     */
    public static Boolean getSoundEnabled(Context context) {
        return getPrefs(context).getBoolean(PREF_SOUND_ENABLED, true);
    }

    public static void setSoundEnabled(boolean enabled, Context context) {
        getPrefs(context).edit().putBoolean(PREF_SOUND_ENABLED, enabled).apply();
    }

    public static int getSignInCancelledCount(Context context) {
        return getPrefs(context).getInt(PREF_SIGN_IN_CANCELLED_COUNT, 0);
    }

    /**
     * With no count stored, 0 is read and 1 is stored.
     */
    public static void incrementSignInCancelledCount(Context context) {
        getPrefs(context).edit().putInt(PREF_SIGN_IN_CANCELLED_COUNT, getSignInCancelledCount(context) + 1).apply();
    }

    /**
     * The stored avatar is a drawable entry name ("avatar_m1" or "@drawable/avatar_m1"). Returns
     * its resource id, or -1 when none is stored or the name is unknown.
     */
    public static int getAvatarResourceId(Context context) {
        String avatar = getPrefs(context).getString(PREF_AVATAR, null);
        if (avatar == null) return -1;
        // Everything up to the last '/' is dropped, so "@drawable/avatar_m1" becomes "avatar_m1";
        // a name with no '/' has lastIndexOf -1 and is kept whole.
        int id = context.getResources().getIdentifier(avatar.substring(avatar.lastIndexOf('/') + 1),
                "drawable", context.getPackageName());
        // getIdentifier returns 0 for an unknown name, which is mapped to -1 so callers test a
        // single value.
        return id == 0 ? -1 : id;
    }

    public static void setAvatar(Context context, String avatar) {
        getPrefs(context).edit().putString(PREF_AVATAR, avatar).apply();
    }

    public static int getAppLaunchCount(Context context) {
        return getPrefs(context).getInt(PREF_APP_LAUNCH_COUNT, 0);
    }

    public static void incrementAppLaunchCount(Context context) {
        // MainActivity calls this at the top of each onCreate, so every creation of that activity,
        // recreation included, adds one.
        getPrefs(context).edit().putInt(PREF_APP_LAUNCH_COUNT, getAppLaunchCount(context) + 1).apply();
    }

    public static int getHighScoreQuiz(Context context) {
        return getPrefs(context).getInt(PREF_HIGH_SCORE_QUIZ, 0);
    }

    /**
     * Stores the score as given, with no comparison against the previous high score.
     */
    public static void setHighScoreQuiz(Context context, int score) {
        getPrefs(context).edit().putInt(PREF_HIGH_SCORE_QUIZ, score).apply();
    }

    public static int getSurvivalStreak(Context context) {
        return getPrefs(context).getInt(PREF_SURVIVAL_STREAK, 0);
    }

    public static void setSurvivalStreak(Context context, int streak) {
        getPrefs(context).edit().putInt(PREF_SURVIVAL_STREAK, streak).apply();
    }

    /**
     * An unset rank falls back to Constants.DEFAULT_SKILL_RANK.
     */
    public static int getSkillRank(Context context) {
        return getPrefs(context).getInt(PREF_SKILL_RANK, Constants.DEFAULT_SKILL_RANK);
    }

    public static void setSkillRank(Context context, int skillRank) {
        getPrefs(context).edit().putInt(PREF_SKILL_RANK, skillRank).apply();
    }

    /**
     * Stays false until setFeudTutorialShown stores true.
     */
    public static boolean getFeudTutorialShown(Context context) {
        return getPrefs(context).getBoolean(PREF_FEUD_TUTORIAL_SHOWN, false);
    }

    public static void setFeudTutorialShown(Context context, boolean shown) {
        getPrefs(context).edit().putBoolean(PREF_FEUD_TUTORIAL_SHOWN, shown).apply();
    }
}
