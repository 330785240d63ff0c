/*
 * Holds one quiz participant's name, right and wrong answer counts and score; GameActivity changes
 * the counts and score through the setters and reads them to fill the summary's extras.
 */
package com.telmevan.telmevan.model;

/**
 * A player of a quiz game: name, answer counts and score.
 */
public class Player {
    private String name;
    private int correctCount;
    private int wrongCount;
    private int score;

    /**
     * Leaves the name null and all counts and the score at zero.
     */
    public Player() {
    }

    /**
     * Only the name is set here; the counts and the score start at zero.
     */
    public Player(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCorrectCount() {
        return correctCount;
    }

    public void setCorrectCount(int correctCount) {
        this.correctCount = correctCount;
    }

    public int getWrongCount() {
        return wrongCount;
    }

    public void setWrongCount(int wrongCount) {
        this.wrongCount = wrongCount;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }
}
