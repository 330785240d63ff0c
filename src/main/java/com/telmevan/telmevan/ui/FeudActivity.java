/*
 * Runs a feud game on one category: it fetches the terms, builds a FeudGame, and each round types
 * the term into the search input, then opens it for guesses under a per-second timer. Each guess
 * goes through FeudGame.guess, whose result picks the sound, the row to reveal and the label
 * updates. endRound is reached from the timer's finish or from a guess that ends the round; it
 * reveals what was missed and, after a delay, starts the next round or shows the result. The timer
 * and the handler's pending posts are shared state that onDestroy clears.
 */
package com.telmevan.telmevan.ui;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.github.amlcurran.showcaseview.ShowcaseDrawer;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.github.jinatonic.confetti.ConfettiManager;
import com.github.jinatonic.confetti.ConfettiSource;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.telmevan.telmevan.R;
import com.telmevan.telmevan.model.Category;
import com.telmevan.telmevan.model.Constants;
import com.telmevan.telmevan.model.FeudGame;
import com.telmevan.telmevan.model.Round;
import com.telmevan.telmevan.model.Suggestion;
import com.telmevan.telmevan.model.Term;
import com.telmevan.telmevan.model.ViewConfetto;
import com.telmevan.telmevan.utils.PrefUtils;
import com.telmevan.telmevan.utils.Utils;

/**
 * A feud game on the terms of one category: each round the player completes the term's most
 * searched queries before the time or three strikes run out, and must beat the round's score to go
 * on.
 */
public class FeudActivity extends ToolbarActivity {
    /**
     * Colour resource ids, resolved with ContextCompat when each confetto is made; one is picked
     * at random per piece.
     */
    private static final int[] CONFETTI_COLORS = {R.color.primary, R.color.primary_green,
            R.color.primary_yellow, R.color.primary_red};

    /**
     * Taken from the categoryId extra, falling back to Category.ALL; used in the title and in the
     * terms request.
     */
    private int mCategoryId;
    /**
     * Built in the fetchTerms callback; startRound and every later step read it.
     */
    private FeudGame mGame;
    /**
     * Created afresh in each openInput; endRound and onDestroy cancel it.
     */
    private MoreAccurateTimer mTimer;
    /**
     * Carries the delayed switch after a round, so onDestroy can drop it before it starts a round
     * on a closed screen.
     */
    private final Handler mHandler = new Handler();
    /**
     * Kept in a field so the showcase's own click listener can hide it.
     */
    private ShowcaseView mShowcaseView;

    private ViewGroup mLayoutMain;
    private TextView mMessageLabel;
    private TextView mRoundLabel;
    private TextView mTimerLabel;
    private ProgressBar mProgressTime;
    private SearchInput mSearchInput;
    private TextView mStrikesLabel;
    private TextView mRemainingLabel;
    private View mScoreBar;
    private TextView mScoreLabel;
    private LinearLayout mLayoutSuggestions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_feud);

        initializeToolbar(false);
        showCloseButton();

        mCategoryId = getIntent().getIntExtra("categoryId", Category.ALL.getId());
        setTitle(Category.getCategory(mCategoryId).getName());

        mLayoutMain = findViewById(R.id.layout_main);
        mMessageLabel = findViewById(R.id.lblMessage);
        mRoundLabel = findViewById(R.id.lblRound);
        mTimerLabel = findViewById(R.id.lblTimer);
        mProgressTime = findViewById(R.id.progressTime);
        mSearchInput = findViewById(R.id.searchInput);
        mStrikesLabel = findViewById(R.id.lblStrikes);
        mRemainingLabel = findViewById(R.id.lblRemaining);
        mScoreBar = findViewById(R.id.viewScoreBar);
        mScoreLabel = findViewById(R.id.lblScore);
        mLayoutSuggestions = findViewById(R.id.layoutSuggestions);

        // The bar counts milliseconds so the per-tick animations can move it smoothly; a 30 s turn
        // gives a max of 30000.
        mProgressTime.setMax(Constants.TIME_PER_FEUD_TURN * 1000);
        // The term is typed in by an animation first; only when it ends does the input open and
        // the clock start.
        mSearchInput.setListener(new SearchInput.SearchInputListener() {
            @Override
            public void onAnimationEnd() {
                // The first feud game explains the input and the timer before the clock starts
                if (PrefUtils.getFeudTutorialShown(FeudActivity.this))
                    openInput();
                else
                    showTutorial();
            }

            @Override
            public void onTick() {
            }
        });
        // The keyboard's action key submits as well; returning true consumes the event so the
        // default editor action does not also run.
        mSearchInput.setOnEditorActionListener((v, actionId, event) -> {
            submitGuess();
            return true;
        });
        findViewById(R.id.btnSubmit).setOnClickListener(v -> submitGuess());
        findViewById(R.id.btnDone).setOnClickListener(v -> finish());
        findViewById(R.id.btnPlayAgain).setOnClickListener(v -> {
            // Passing this intent's extras on keeps the category for the new game; finish()
            // removes the old game from the back stack.
            startActivity(new Intent(this, FeudActivity.class).putExtras(getIntent()));
            finish();
        });

        fetchTerms();
    }

    @Override
    public void onDestroy() {
        // Null when the terms never arrived or the tutorial was still showing, because the timer
        // only exists after openInput.
        if (mTimer != null)
            mTimer.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Leaves at once; onDestroy then stops the timer and drops the pending round switch.
        finish();
    }

    /**
     * Loads the rounds-completed count from Play Games, so the end of a game can add to it.
     */
    public void setPlayRoundsCompleted() {
        // Without a signed-in player nothing is loaded and the stored count stays as it was.
        if (!isSignedIn()) return;

        // A missing or invalid score result is stored as 0, so a player's first game submits only
        // its own rounds.
        Games.getLeaderboardsClient(this, GoogleSignIn.getLastSignedInAccount(this))
                .loadCurrentPlayerLeaderboardScore(getString(R.string.leaderboard_rounds_completed), LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC)
                .addOnSuccessListener(this, scoreResult -> ((QuizApplication) getApplication())
                        .setPlayRoundsCompletedCount(Utils.isScoreResultValid(scoreResult) ? (int) scoreResult.get().getRawScore() : 0));
    }

    private void fetchTerms() {
        // Asks for MAX_FEUD_ROUNDS terms; FeudGame caps its rounds at however many come back.
        getTerms("/v1/feud/terms?categoryId=" + mCategoryId + "&count=" + Constants.MAX_FEUD_ROUNDS, terms -> {
            mGame = new FeudGame(terms);
            mMessageLabel.setVisibility(View.GONE);
            findViewById(R.id.layoutGame).setVisibility(View.VISIBLE);
            startRound();
        }, this::showError);
    }

    private void showError() {
        // Only the message text changes; the game layout is never made visible on this path.
        mMessageLabel.setText(R.string.feud_error);
    }

    private void startRound() {
        // nextRound must come first: it sets the term index that getTerm() reads and resets the
        // revealed flags and the time left.
        Round round = mGame.nextRound();
        Term term = mGame.getTerm();
        // Round numbers are 1-based, as FeudGame numbers each round rounds.size() + 1 when it is
        // added.
        mRoundLabel.setText(getString(R.string.feud_round, round.getRound(), mGame.getTermCount()));
        mTimerLabel.setText(String.valueOf(Constants.TIME_PER_FEUD_TURN));
        // The bar starts full for the new round, matching the full countdown nextRound set.
        mProgressTime.setProgress(mProgressTime.getMax());
        updateRoundLabels();

        // One row per suggestion, in ranked order
        mLayoutSuggestions.removeAllViews();
        // The rows only show rank numbers here; revealSuggestion fills in the text and points
        // later.
        for (int i = 0; i < term.getSuggestions().length; i++) {
            View row = getLayoutInflater().inflate(R.layout.item_feud_suggestion, mLayoutSuggestions, false);
            ((TextView) row.findViewById(R.id.lblRank)).setText(String.valueOf(i + 1));
            mLayoutSuggestions.addView(row);
        }

        // The term is typed in and the player types the rest of the query after it
        String text = term.getTermText() + " ";
        // Disabled so nothing can be typed while the term animates in; openInput enables it again.
        mSearchInput.setEnabled(false);
        // The term plus a space is kept as the original text so each guess can reset the input
        // back to it.
        mSearchInput.setOriginalText(text);
        mSearchInput.animateText(text, false);
    }

    private void openInput() {
        mSearchInput.setEnabled(true);
        mSearchInput.requestFocus();
        // The caret goes after the typed term so the player continues the query.
        mSearchInput.setSelection(mSearchInput.getText().length());
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(mSearchInput, InputMethodManager.SHOW_IMPLICIT);
        // From here on submitGuess accepts guesses.
        mGame.setExpectingAnswer(true);

        // Each tick moves the bar on to where the next tick will find it
        mTimer = new MoreAccurateTimer(Constants.TIME_PER_FEUD_TURN * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounded up, so 14200 ms left shows 15 and a partly used second still counts as
                // time left.
                mGame.setTimeLeft((int) Math.ceil(millisUntilFinished / 1000.0));
                mTimerLabel.setText(String.valueOf(mGame.getTimeLeft()));
                // Animates from the remaining milliseconds to one second less, clamped at 0, over
                // one second; 3500 ms left runs the bar from 3500 to 2500.
                ProgressBarAnimation animation = new ProgressBarAnimation(mProgressTime, millisUntilFinished, Math.max(0, millisUntilFinished - 1000));
                animation.setDuration(1000);
                mProgressTime.startAnimation(animation);
            }

            @Override
            public void onFinish() {
                // Setting 0 makes isRoundOver true for the end of round that follows.
                mGame.setTimeLeft(0);
                mTimerLabel.setText("0");
                mProgressTime.setProgress(0);
                endRound();
            }
        }.start();
    }

    private void submitGuess() {
        // Guesses are ignored while the term is typing, during the tutorial and after the round
        // has ended.
        if (!mGame.isExpectingAnswer()) return;

        int result = mGame.guess(mSearchInput.getText().toString());
        // An empty input or the bare term is neither right nor a strike, so the input and labels
        // stay as they are.
        if (result == FeudGame.GUESS_EMPTY) return;

        if (result == FeudGame.GUESS_STRIKE) {
            playSound(R.raw.wrong);
        } else {
            playSound(R.raw.correct);
            // For a hit the result is the suggestion's index in the term's array, which
            // revealSuggestion maps to its row.
            revealSuggestion(result, R.color.correct_label);
        }
        // After a hit or a strike the input returns to the term prefix for the next guess.
        mSearchInput.setText(mSearchInput.getOriginalText());
        mSearchInput.setSelection(mSearchInput.getText().length());
        updateRoundLabels();

        // The third strike or the last suggestion found ends the round at once, without waiting
        // for the timer.
        if (mGame.isRoundOver())
            endRound();
    }

    private void updateRoundLabels() {
        Round round = mGame.getRound();
        mStrikesLabel.setText(getString(R.string.feud_strikes, round.getStrikes(), FeudGame.MAX_STRIKES));
        mRemainingLabel.setText(getString(R.string.feud_remaining, round.getRemainingCount()));
        mScoreLabel.setText(getString(R.string.feud_score, round.getScore(), round.getScoreToBeat()));

        // The full bar is the score to beat
        int barWidth = ((View) mScoreBar.getParent()).getWidth();
        // Integer arithmetic, capped at the full track: a 600 px track with score 30 and 90 to
        // beat gives 200 px, and any score of 90 or more fills it.
        ResizeWidthAnimation animation = new ResizeWidthAnimation(mScoreBar, Math.min(barWidth, barWidth * round.getScore() / round.getScoreToBeat()));
        animation.setDuration(500);
        mScoreBar.startAnimation(animation);
    }

    private void revealSuggestion(int index, int color) {
        Suggestion suggestion = mGame.getTerm().getSuggestions()[index];
        // Rows were laid out in rank order, so the row is found by rank, not by array index; rank
        // 1 is the first row.
        View row = mLayoutSuggestions.getChildAt(suggestion.getRank() - 1);
        row.setBackgroundColor(ContextCompat.getColor(this, color));
        ((TextView) row.findViewById(R.id.lblSuggestion)).setText(suggestion.getSuggestionText());
        ((TextView) row.findViewById(R.id.lblPoints)).setText(String.valueOf(FeudGame.getPoints(suggestion.getRank(), mGame.getTerm().getSuggestions().length)));
    }

    /**
     * Shows what was missed, then moves on to the next round or the result.
     */
    private void endRound() {
        // Both callers, the timer's finish and submitGuess, only run after openInput has created
        // the timer.
        mTimer.cancel();
        // Blocks guesses during the pause before the next round or the result.
        mGame.setExpectingAnswer(false);
        mSearchInput.setEnabled(false);

        for (int i = 0; i < mGame.getTerm().getSuggestions().length; i++) {
            // Missed suggestions get the lighter colour, telling them apart from the ones the
            // player found.
            if (!mGame.isRevealed(i))
                revealSuggestion(i, R.color.search_text_lighter);
        }

        // Confetti only for a round whose canAdvance() holds.
        if (mGame.getRound().canAdvance())
            burstConfetti();

        // After the pause the game ends when this round was not beaten or no terms remain, as
        // FeudGame.isOver decides; otherwise the next round starts.
        mHandler.postDelayed(() -> {
            if (mGame.isOver())
                showResult();
            else
                startRound();
        }, Constants.SWITCH_TERM_DELAY_SINGLE);
    }

    private void burstConfetti() {
        // The confetto edge in pixels, also used to place the source just above the top edge.
        int size = Math.round(getResources().getDimension(R.dimen.feud_confetto_size));
        new ConfettiManager(this, random -> {
            View view = new View(this);
            view.setBackgroundColor(ContextCompat.getColor(this, CONFETTI_COLORS[random.nextInt(CONFETTI_COLORS.length)]));
            view.layout(0, 0, size, size);
            return new ViewConfetto(view);
        }, new ConfettiSource(0, -size, mLayoutMain.getWidth(), -size), mLayoutMain)
                .setVelocityX(0, 100)
                .setVelocityY(400, 100)
                .setRotationalVelocity(180, 180)
                .setEmissionDuration(1000)
                .setEmissionRate(100)
                .animate();
    }

    private void showResult() {
        // Counts only rounds whose canAdvance() holds; equal to the term count it shows the win
        // text.
        int roundsCompleted = mGame.getRoundsCompleted();
        findViewById(R.id.layoutGame).setVisibility(View.GONE);
        findViewById(R.id.layoutResult).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.lblResult)).setText(roundsCompleted == mGame.getTermCount() ? R.string.feud_won : R.string.feud_game_over);
        ((TextView) findViewById(R.id.lblRoundsCompleted)).setText(getString(R.string.feud_rounds_completed, roundsCompleted));
        ((TextView) findViewById(R.id.lblTotalScore)).setText(getString(R.string.feud_total_score, mGame.getTotalScore()));

        // Add this game's rounds to the Play Games total once it is known
        int count = ((QuizApplication) getApplication()).getPlayRoundsCompletedCount();
        // A negative count is skipped; with 4 stored and 2 rounds completed here, 6 is submitted
        // and stored, so a later game in the same run adds onto 6.
        if (isSignedIn() && count >= 0) {
            submitScore(getString(R.string.leaderboard_rounds_completed), count + roundsCompleted);
            ((QuizApplication) getApplication()).setPlayRoundsCompletedCount(count + roundsCompleted);
        }
    }

    private void showTutorial() {
        int[] location = new int[2];
        // The first highlight is drawn from the input's size and window position.
        mSearchInput.getLocationInWindow(location);
        showcase(mSearchInput, new MyShowcaseDrawer(this, mSearchInput.getWidth(), mSearchInput.getHeight(), location[0], location[1]),
                R.string.feud_tutorial_search_title, R.string.feud_tutorial_search_text,
                () -> showcase(mTimerLabel, new MyShowcaseDrawer(getResources(), getResources().getDimension(R.dimen.feud_timer_radius)),
                        R.string.feud_tutorial_timer_title, R.string.feud_tutorial_timer_text, () -> {
                            // The tutorial is marked shown only after both highlights are
                            // dismissed, then the clock starts.
                            PrefUtils.setFeudTutorialShown(this, true);
                            openInput();
                        }));
    }

    private void showcase(View target, ShowcaseDrawer drawer, int title, int text, Runnable next) {
        // Each showcase hides itself on click before running next, so only one is shown at a time.
        mShowcaseView = new ShowcaseView.Builder(this)
                .setTarget(new ViewTarget(target))
                .setShowcaseDrawer(drawer)
                .setContentTitle(title)
                .setContentText(text)
                .setOnClickListener(v -> {
                    mShowcaseView.hide();
                    next.run();
                })
                .build();
    }

    private void playSound(int soundId) {
        // Sound off in the settings skips creating a player at all.
        if (!PrefUtils.getSoundEnabled(this)) return;
        MediaPlayer player = MediaPlayer.create(this, soundId);
        // create() gives null when the sound can't be prepared
        if (player == null) return;
        // Releasing on completion frees each player once its sound has played.
        player.setOnCompletionListener(MediaPlayer::release);
        player.start();
    }
}
