/*
 * One quiz prompt with its id, text, either a difficulty or an average round score, a suggestion
 * id and its array of suggestions.
 */
package com.telmevan.telmevan.model;

public class Term {
    private int termId;
    private String termText;
    private float difficulty;
    private int avgRoundScore;
    private int suggestionId;
    private Suggestion[] suggestions;

    public Term() {}

    /**
     * The overloads differ only in the third parameter: a float argument picks this one, while an
     * int argument resolves to the int overload as the more specific type. Whichever of difficulty
     * or avgRoundScore is not passed stays 0.
     */
    public Term(int termId, String termText, float difficulty, int suggestionId, Suggestion[] suggestions) {
        this.termId = termId;
        this.termText = termText;
        this.difficulty = difficulty;
        this.suggestionId = suggestionId;
        this.suggestions = suggestions;
    }

    public Term(int termId, String termText, int avgRoundScore, int suggestionId, Suggestion[] suggestions) {
        this.termId = termId;
        this.termText = termText;
        this.avgRoundScore = avgRoundScore;
        this.suggestionId = suggestionId;
        this.suggestions = suggestions;
    }

    public int getTermId() {
        return termId;
    }

    public void setTermId(int termId) {
        this.termId = termId;
    }

    public String getTermText() {
        return termText;
    }

    public void setTermText(String termText) {
        this.termText = termText;
    }

    public float getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(float difficulty) {
        this.difficulty = difficulty;
    }

    public int getAvgRoundScore() {
        return avgRoundScore;
    }

    public void setAvgRoundScore(int avgRoundScore) {
        this.avgRoundScore = avgRoundScore;
    }

    public int getSuggestionId() {
        return suggestionId;
    }

    public void setSuggestionId(int suggestionId) {
        this.suggestionId = suggestionId;
    }

    public Suggestion[] getSuggestions() {
        return suggestions;
    }

    /**
     * Stores the caller's array itself, so later edits to that array show through getSuggestions.
     */
    public void setSuggestions(Suggestion[] suggestions) {
        this.suggestions = suggestions;
    }
}
