/*
 * Answer option with its text and a rank; the one-argument constructor sets rank to -1, while the
 * no-argument one leaves text null and rank 0 for the setters to fill.
 */
package com.telmevan.telmevan.model;

public class Suggestion {
    private String suggestionText;
    private int rank;

    public Suggestion() {}

    public Suggestion(String suggestionText) {
        this.suggestionText = suggestionText;
        this.rank = -1;
    }

    public Suggestion(String suggestionText, int rank) {
        this.suggestionText = suggestionText;
        this.rank = rank;
    }

    public String getSuggestionText() {
        return suggestionText;
    }

    public void setSuggestionText(String suggestionText) {
        this.suggestionText = suggestionText;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }
}
