/*
 * Computer-controlled player that decides how fast and how well it answers. Its Difficulty, given
 * by the caller or drawn by randomDifficulty from a skill rank, fixes successRate through
 * setSuccessRate. getAnswerIndex turns that rate and a term's difficulty into either the correct
 * suggestion index or a random wrong one, and getRandomTimeToAnswer draws a delay from a weighted
 * table. Both constructors and setDifficulty call setSuccessRate, which keeps successRate in step
 * with difficulty.
 */
package com.telmevan.telmevan.model;

import com.telmevan.telmevan.utils.Utils;

import java.util.Random;

public class Opponent extends Player {
    public enum Gender {
        MALE,
        FEMALE
    }

    public enum Difficulty {
        DIFFICULTY_1,
        DIFFICULTY_2,
        DIFFICULTY_3,
        DIFFICULTY_4,
        DIFFICULTY_5,
        DIFFICULTY_6
    }

    private Gender gender;
    private int avatarResourceId;
    private Difficulty difficulty;
    private int successRate;
    /**
     * Weighted table of values 1 to 14: 3 and 4 fill the most entries, and 11 to 14 appear once
     * each, so a uniform pick over entries favours small values.
     */
    private int[] opponentTimeToAnswer;
    private Boolean answerDisplayed;

    /**
     * Defaults to DIFFICULTY_3; gender stays null until setGender.
     */
    public Opponent() {
        super("Unknown");

        this.opponentTimeToAnswer = new int[]{1,1,1,1,2,2,2,2,3,3,3,3,3,3,3,3,3,3,3,3,4,4,4,4,4,4,4,4,4,4,4,4,4,5,5,5,5,5,5,5,5,5,5,5,6,6,6,6,6,6,6,7,7,7,7,8,8,8,9,9,10,10,11,12,13,14};
        this.difficulty = Difficulty.DIFFICULTY_3;
        this.answerDisplayed = false;
        setSuccessRate();
    }

    public Opponent(String username, Difficulty difficulty) {
        super(username);

        this.opponentTimeToAnswer = new int[]{1,1,1,1,2,2,2,2,3,3,3,3,3,3,3,3,3,3,3,3,4,4,4,4,4,4,4,4,4,4,4,4,4,5,5,5,5,5,5,5,5,5,5,5,6,6,6,6,6,6,6,7,7,7,7,8,8,8,9,9,10,10,11,12,13,14};
        this.difficulty = difficulty;
        this.answerDisplayed = false;
        setSuccessRate();
    }

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public int getAvatarResourceId() { return avatarResourceId; }

    public void setAvatarResourceId(int avatarResourceId) { this.avatarResourceId = avatarResourceId; }

    public Difficulty getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(Difficulty difficulty) {
        this.difficulty = difficulty;
        setSuccessRate();
    }

    public Boolean getAnswerDisplayed() {
        return answerDisplayed;
    }

    public void setAnswerDisplayed(Boolean answerDisplayed) {
        this.answerDisplayed = answerDisplayed;
    }

    /**
     * Uses a fresh Random per call and picks an entry uniformly, so a value's chance equals its
     * share of the table.
     */
    public int getRandomTimeToAnswer() {
        return opponentTimeToAnswer[new Random().nextInt(opponentTimeToAnswer.length)];
    }

    /**
     * Returns a value without storing it in gender; a draw of 1 gives FEMALE and any other draw
     * MALE.
     */
    public Gender getRandomGender() {
        int num = Utils.randInt(1, 2);

        if (num == 1)
            return Gender.FEMALE;
        else
            return Gender.MALE;
    }

    /**
     * Each rank has a pool of two or three difficulties, and a repeated entry gets extra weight
     * when randInt spreads evenly: rank 4 draws DIFFICULTY_3 two times in three. Ranks outside
     * 1..10 use the DIFFICULTY_1 to DIFFICULTY_3 pool.
     */
    public static Difficulty randomDifficulty(int skillRank) {
        Difficulty[] difficulties;

        switch (skillRank) {
            case 1:
                difficulties = new Difficulty[] {Difficulty.DIFFICULTY_1, Difficulty.DIFFICULTY_2};
                break;
            case 2:
                difficulties = new Difficulty[] {Difficulty.DIFFICULTY_1, Difficulty.DIFFICULTY_2, Difficulty.DIFFICULTY_2};
                break;
            case 3:
                difficulties = new Difficulty[] {Difficulty.DIFFICULTY_2, Difficulty.DIFFICULTY_3};
                break;
            case 4:
                difficulties = new Difficulty[] {Difficulty.DIFFICULTY_2, Difficulty.DIFFICULTY_3, Difficulty.DIFFICULTY_3};
                break;
            case 5:
                difficulties = new Difficulty[] {Difficulty.DIFFICULTY_3, Difficulty.DIFFICULTY_4};
                break;
            case 6:
                difficulties = new Difficulty[] {Difficulty.DIFFICULTY_3, Difficulty.DIFFICULTY_4, Difficulty.DIFFICULTY_4};
                break;
            case 7:
                difficulties = new Difficulty[] {Difficulty.DIFFICULTY_4, Difficulty.DIFFICULTY_5};
                break;
            case 8:
                difficulties = new Difficulty[] {Difficulty.DIFFICULTY_4, Difficulty.DIFFICULTY_5, Difficulty.DIFFICULTY_5};
                break;
            case 9:
                difficulties = new Difficulty[] {Difficulty.DIFFICULTY_5, Difficulty.DIFFICULTY_6};
                break;
            case 10:
                difficulties = new Difficulty[] {Difficulty.DIFFICULTY_5, Difficulty.DIFFICULTY_6, Difficulty.DIFFICULTY_6};
                break;
            default:
                difficulties = new Difficulty[] {Difficulty.DIFFICULTY_1, Difficulty.DIFFICULTY_2, Difficulty.DIFFICULTY_3};
                break;
        }

        return difficulties[Utils.randInt(0, difficulties.length - 1)];
    }

    /**
     * Maps each level to its Constants.SUCCESS_RATE_n, and must rerun after any change to
     * difficulty, which is why setDifficulty calls it.
     */
    private void setSuccessRate() {
        switch (difficulty) {
            case DIFFICULTY_1:
                successRate = Constants.SUCCESS_RATE_1;
                break;
            case DIFFICULTY_2:
                successRate = Constants.SUCCESS_RATE_2;
                break;
            case DIFFICULTY_3:
                successRate = Constants.SUCCESS_RATE_3;
                break;
            case DIFFICULTY_4:
                successRate = Constants.SUCCESS_RATE_4;
                break;
            case DIFFICULTY_5:
                successRate = Constants.SUCCESS_RATE_5;
                break;
            case DIFFICULTY_6:
                successRate = Constants.SUCCESS_RATE_6;
                break;
        }
    }

    public int getSuccessRate() { return successRate; }

    /**
     * The difficulty parameter is the term's value and shadows the field of the same name.
     */
    public int getAnswerIndex(int correctSuggestionIndex, float difficulty, boolean correctSuggestion) {
        // Worked example: DIFFICULTY_3 gives a rate of 35; with term difficulty 3.0 the sum is 35
        // + (10 - 3 - 5) * 5 = 45, and a true correctSuggestion then subtracts 10 to reach 35, so
        // success needs a draw below 35.
        int modifier = Math.round(successRate + (10.0F - difficulty - 5.0F) * 5.0F);
        modifier += correctSuggestion ? -10 : 10;
        // Clamping to 5..95 bounds the threshold however extreme the rate and term difficulty are.
        modifier = (modifier > 95) ? 95 : modifier;
        modifier = (modifier < 5) ? 5 : modifier;

        Boolean success = Utils.randInt(0, 100) < modifier;

        if (success) {
            return correctSuggestionIndex;
        }
        else {
            // Builds the two indices in 0..2 other than the correct one: correct 0 gives {1, 2}, 1
            // gives {0, 2}, 2 gives {0, 1}, and -1 gives {1, 2}; this assumes three suggestions.
            int[] incorrectSuggestionIndices = new int[2];

            for (int i = 0; i < 2; i++) {
                if (i >= correctSuggestionIndex)
                    incorrectSuggestionIndices[i] = i+1;
                else
                    incorrectSuggestionIndices[i] = i;
            }

            return incorrectSuggestionIndices[Utils.randInt(0, 1)];
        }
    }
}
