package com.telmevan.telmevan.model;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A feud game: one round per term, up to MAX_FEUD_ROUNDS. The player completes the term's search
 * queries; a round is beaten when its score passes the term's avgRoundScore.
 */
public class FeudGame extends Game {
    public static final int MAX_STRIKES = 3;
    // guess() results that are not a suggestion index
    public static final int GUESS_EMPTY = -2;
    public static final int GUESS_STRIKE = -1;

    private final ArrayList<Round> rounds = new ArrayList<>();
    private boolean[] revealed;

    public FeudGame(Term[] terms) {
        super(GameType.FEUD, terms);
        setTermCount(Math.min(terms.length, Constants.MAX_FEUD_ROUNDS));
    }

    /**
     * Starts the round of the next term, with the full countdown.
     */
    public Round nextRound() {
        setCurrentTermIndex(rounds.size());
        Term term = getTerm();
        Round round = new Round(rounds.size() + 1);
        round.setSuggestionCount(term.getSuggestions().length);
        round.setScoreToBeat(term.getAvgRoundScore());
        rounds.add(round);
        revealed = new boolean[term.getSuggestions().length];
        setTimeLeft(Constants.TIME_PER_FEUD_TURN);
        return round;
    }

    public Term getTerm() { return getTerms()[getCurrentTermIndex()]; }

    public Round getRound() { return rounds.get(rounds.size() - 1); }

    public boolean isRevealed(int index) { return revealed[index]; }

    /**
     * The guess is the typed query (the term and the rest), or only the rest. A guess that
     * completes an unrevealed suggestion reveals it and scores; an empty one does nothing; any
     * other is a strike. Returns the suggestion's index, GUESS_EMPTY or GUESS_STRIKE.
     */
    public int guess(String text) {
        String guess = normalize(text);
        String term = normalize(getTerm().getTermText());
        if (guess.isEmpty() || guess.equals(term))
            return GUESS_EMPTY;

        Round round = getRound();
        Suggestion[] suggestions = getTerm().getSuggestions();
        for (int i = 0; i < suggestions.length; i++) {
            String suggestion = normalize(suggestions[i].getSuggestionText());
            if (!revealed[i] && (suggestion.equals(guess) || suggestion.equals(term + " " + guess))) {
                revealed[i] = true;
                round.setScore(round.getScore() + getPoints(suggestions[i].getRank(), suggestions.length));
                round.incrementCorrectCount();
                round.decrementRemainingCount();
                return i;
            }
        }

        round.setStrikes(round.getStrikes() + 1);
        return GUESS_STRIKE;
    }

    /**
     * Rank 1 is the most searched and scores the most.
     */
    public static int getPoints(int rank, int suggestionCount) {
        return (suggestionCount - rank + 1) * Constants.SCORE_PER_TERM;
    }

    /**
     * A round ends when every suggestion is found, at the third strike, or when time runs out.
     */
    public boolean isRoundOver() {
        Round round = getRound();
        return round.getRemainingCount() == 0 || round.getStrikes() >= MAX_STRIKES || getTimeLeft() <= 0;
    }

    /**
     * The game goes on while the rounds are beaten and terms are left.
     */
    public boolean isOver() {
        return !getRound().canAdvance() || rounds.size() >= getTermCount();
    }

    public int getRoundsCompleted() {
        int count = 0;
        for (Round round : rounds)
            if (round.canAdvance()) count++;
        return count;
    }

    public int getTotalScore() {
        int score = 0;
        for (Round round : rounds)
            score += round.getScore();
        return score;
    }

    private static String normalize(String text) {
        return text.trim().toLowerCase(Locale.ROOT);
    }
}
