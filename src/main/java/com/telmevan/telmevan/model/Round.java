/*
 * Per-round tally of suggestions in play, correct and remaining counts, score against a target,
 * and strikes; setSuggestionCount resets the remaining count to match, and canAdvance compares
 * score with scoreToBeat.
 */
package com.telmevan.telmevan.model;

public class Round {
    private int round;
    private int suggestionCount;
    private int correctCount;
    private int remainingCount;
    private int score;
    private int scoreToBeat;
    private int strikes;

    /**
     * Package-private, so only code in this package creates rounds; scoreToBeat is not set here
     * and starts at 0.
     */
    Round(int round) {
        this.round = round;
        suggestionCount = 0;
        correctCount = 0;
        remainingCount = 0;
        score = 0;
        strikes = 0;
    }

    public int getRound() {
        return round;
    }

    public void setRound(int round) {
        this.round = round;
    }

    public int getSuggestionCount() {
        return suggestionCount;
    }

    /**
     * Also resets remainingCount, so calling it mid-round discards any decrements made so far.
     */
    public void setSuggestionCount(int suggestionCount) {
        this.suggestionCount = suggestionCount;
        this.setRemainingCount(suggestionCount);
    }

    public int getCorrectCount() {
        return correctCount;
    }

    public void setCorrectCount(int correctCount) { this.correctCount = correctCount; }

    public void incrementCorrectCount() { correctCount++; }

    public int getRemainingCount() {
        return remainingCount;
    }

    public void setRemainingCount(int remainingCount) {
        this.remainingCount = remainingCount;
    }

    /**
     * Floors at zero, so an extra call at 0 leaves the count unchanged.
     */
    public void decrementRemainingCount() {
        if (this.remainingCount > 0)
            this.remainingCount--;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getScoreToBeat() {
        return scoreToBeat;
    }

    public void setScoreToBeat(int scoreToBeat) {
        this.scoreToBeat = scoreToBeat;
    }

    public int getStrikes() {
        return strikes;
    }

    public void setStrikes(int strikes) {
        this.strikes = strikes;
    }

    /**
     * Strictly greater: a score of 40 against 40 to beat returns false.
     */
    public boolean canAdvance() {
        return this.getScore() > this.getScoreToBeat();
    }
}
