/*
 * Mutable state holder for one game session: its type, term array, countdown, lifecycle flags and
 * the index of the current term. Every constructor sets the same defaults (timeLeft from
 * Constants.TIME_PER_TERM, all flags false, index 0) and differs only in whether type and terms
 * are supplied. Nothing here advances state on its own, so callers drive the flags, countdown and
 * index through the setters.
 */
package com.telmevan.telmevan.model;

public class Game {
    private GameType gameType;
    private Term[] terms;
    /**
     * Stored apart from terms and never derived from terms.length; it stays 0 until setTermCount
     * is called.
     */
    private int termCount;
    private int timeLeft;
    private boolean readyToStart;
    private boolean started;
    private boolean expectingAnswer;
    private int currentTermIndex;
    private boolean gameResultSaved;

    /**
     * Defaults to NORMAL, with terms left null until setTerms.
     */
    public Game() {
        gameType = GameType.NORMAL;
        timeLeft = Constants.TIME_PER_TERM;
        readyToStart = false;
        started = false;
        expectingAnswer = false;
        currentTermIndex = 0;
        gameResultSaved = false;
    }

    public Game(GameType gameType) {
        this.gameType = gameType;
        timeLeft = Constants.TIME_PER_TERM;
        readyToStart = false;
        started = false;
        expectingAnswer = false;
        currentTermIndex = 0;
        gameResultSaved = false;
    }

    /**
     * Keeps the caller's array itself, so later changes to that array show through getTerms.
     */
    public Game(GameType gameType, Term[] terms) {
        this.gameType = gameType;
        this.terms = terms;
        timeLeft = Constants.TIME_PER_TERM;
        readyToStart = false;
        started = false;
        expectingAnswer = false;
        currentTermIndex = 0;
        gameResultSaved = false;
    }

    public GameType getGameType() { return gameType; }

    public void setGameType(GameType gameType) { this.gameType = gameType; }

    public Term[] getTerms() { return terms; }

    public void setTerms(Term[] terms) { this.terms = terms; }

    public void setTermCount(int termCount) { this.termCount = termCount; }

    public int getTimeLeft() {
        return timeLeft;
    }

    public void setTimeLeft(int timeLeft) {
        this.timeLeft = timeLeft;
    }

    public boolean isReadyToStart() {
        return readyToStart;
    }

    public void setReadyToStart(boolean readyToStart) {
        this.readyToStart = readyToStart;
    }

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public boolean isExpectingAnswer() {
        return expectingAnswer;
    }

    public void setExpectingAnswer(boolean expectingAnswer) {
        this.expectingAnswer = expectingAnswer;
    }

    public int getCurrentTermIndex() {
        return currentTermIndex;
    }

    public void setCurrentTermIndex(int currentTermIndex) {
        this.currentTermIndex = currentTermIndex;
    }

    public boolean isGameResultSaved() {
        return gameResultSaved;
    }

    public void setGameResultSaved(boolean gameResultSaved) {
        this.gameResultSaved = gameResultSaved;
    }

    public int getTermCount() { return termCount; }

    /**
     * Type checks read the current gameType, so they follow any later setGameType call.
     */
    public boolean isMulti() { return getGameType() == GameType.MULTI; }

    public boolean isNormal() { return getGameType() == GameType.NORMAL; }

    public boolean isSurvival() { return getGameType() == GameType.SURVIVAL; }
}
