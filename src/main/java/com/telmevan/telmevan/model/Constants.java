/*
 * Shared game tuning values and endpoint strings, held as public static final fields that other
 * classes read directly.
 */
package com.telmevan.telmevan.model;

public class Constants {
    public static final String CONTACT_EMAIL = "support@quiz.example";
    public static final String API_URL_DEV = "https://api.example/telmevan/api-dev";
    public static final String API_URL_PROD = "https://api.example/telmevan/api";
    public static final int SWITCH_TERM_DELAY_SINGLE = 3000;
    public static final int SWITCH_TERM_DELAY_MULTI = 3000;
    public static final int TERM_COUNT = 7;
    /**
     * Each Game constructor starts timeLeft at this value.
     */
    public static final int TIME_PER_TERM = 15;
    public static final int TIME_PER_FEUD_TURN = 60;
    public static final int SCORE_PER_TERM = 10;
    public static final int MAX_TIME_BONUS = 5;
    public static final int MAX_SURVIVAL_TERMS = 100;
    public static final int MAX_FEUD_ROUNDS = 5;
    public static final int MAX_SIGN_IN_CANCELLED_COUNT = 2;
    /**
     * Skill ranks run from 1 to 10, the same range Opponent.randomDifficulty has explicit cases
     * for; any other rank falls to its default pool.
     */
    public static final int MIN_SKILL_RANK = 1;
    public static final int MAX_SKILL_RANK = 10;
    public static final int DEFAULT_SKILL_RANK = 3;
    /**
     * Read by Opponent.setSuccessRate, one per Difficulty level; getAnswerIndex then adjusts that
     * rate, clamps it to 5..95 and compares a random draw against it.
     */
    public static final int SUCCESS_RATE_1 = 15;
    public static final int SUCCESS_RATE_2 = 25;
    public static final int SUCCESS_RATE_3 = 35;
    public static final int SUCCESS_RATE_4 = 45;
    public static final int SUCCESS_RATE_5 = 60;
    public static final int SUCCESS_RATE_6 = 75;

    public static final Boolean IS_RELEASE = true;
}
