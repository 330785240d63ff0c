// Stand-in for Google Play Games' ScoreSubmissionData: a submitted score's result per time span.
package com.google.android.gms.games.leaderboard;

public final class ScoreSubmissionData {
    private final long mRawScore;
    private final boolean[] mNewBest;

    // newBest is indexed by LeaderboardVariant time span.
    public ScoreSubmissionData(long rawScore, boolean[] newBest) {
        mRawScore = rawScore;
        mNewBest = newBest;
    }

    public Result getScoreResult(int timeSpan) {
        return new Result(mRawScore, mNewBest[timeSpan]);
    }

    public static final class Result {
        public final long rawScore;
        public final boolean newBest;

        public Result(long rawScore, boolean newBest) {
            this.rawScore = rawScore;
            this.newBest = newBest;
        }
    }
}
