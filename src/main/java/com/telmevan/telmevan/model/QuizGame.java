/*
 * Game variant that also tracks which suggestion index is correct, starting at -1 until set; the
 * implicit super() call keeps the Game defaults, including type NORMAL.
 */
package com.telmevan.telmevan.model;

public class QuizGame extends Game {
    private int correctSuggestionIndex;

    public QuizGame () {
        this.correctSuggestionIndex = -1;
    }

    public int getCorrectSuggestionIndex() { return correctSuggestionIndex; }

    public void setCorrectSuggestionIndex(int correctSuggestionIndex) {
        this.correctSuggestionIndex = correctSuggestionIndex;
    }
}
