/*
 * Runs a quiz term by term: after the terms are fetched and shuffled, showTerm types each term,
 * onTermTyped shows the three suggestions and starts the countdown, and picks by the player and,
 * in MULTI, by a delayed opponent task are scored. endTerm closes a term once the needed picks are
 * in or the timer ends, and decides from the term count, and in SURVIVAL from the player's pick,
 * whether showTerm or finishGame follows after a delay. The pick fields, timer and handler are
 * shared by these steps and reset for each term; finishGame passes the counts on and, in MULTI,
 * moves the stored skill rank.
 */
package com.telmevan.telmevan.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.telmevan.telmevan.R;
import com.telmevan.telmevan.model.Constants;
import com.telmevan.telmevan.model.GameType;
import com.telmevan.telmevan.model.Opponent;
import com.telmevan.telmevan.model.Player;
import com.telmevan.telmevan.model.QuizGame;
import com.telmevan.telmevan.model.Suggestion;
import com.telmevan.telmevan.model.Term;
import com.telmevan.telmevan.utils.NamesHelper;
import com.telmevan.telmevan.utils.PrefUtils;
import com.telmevan.telmevan.utils.Utils;

import java.util.Arrays;
import java.util.Collections;

/**
 * Plays a NORMAL, SURVIVAL or MULTI quiz: each term is typed out, then the player (and in MULTI
 * the computer opponent) picks one of three suggestions before the countdown ends. The result
 * goes to SummaryActivity.
 */
public class GameActivity extends ToolbarActivity {
    private QuizGame mGame;
    private Player mYou;
    private Opponent mOpponent;
    /**
     * -1 until the player picks in the current term; it blocks a second pick and makes endTerm
     * score a missed answer.
     */
    private int mYouPick;
    /**
     * -1 until the opponent task picks; onSuggestionClicked waits for it in MULTI before ending
     * the term.
     */
    private int mOpponentPick;

    private TypeWriter mTermLabel;
    private TextView mTermCountLabel;
    private TextView mScoreYouLabel;
    private TextView mScoreOpponentLabel;
    private TextView mMessageLabel;
    private ImageView mOpponentAvatar;
    private ProgressBar mTimeBar;
    /**
     * Index i of this array and of the pick markers below matches suggestion i of the current
     * term.
     */
    private TextView[] mSuggestionViews;
    private ImageView[] mOpponentPickViews;

    private MoreAccurateTimer mTimer;
    private final Handler mHandler = new Handler();
    /**
     * One Runnable instance is kept so removeCallbacks in endTerm and onDestroy removes exactly
     * the posted task.
     */
    private final Runnable mOpponentAnswerTask = this::opponentAnswer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Orientation is requested before super.onCreate and before the layout is set.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_game);

        initializeToolbar(false);
        showCloseButton();

        mTermLabel = findViewById(R.id.lblTerm);
        mTermCountLabel = findViewById(R.id.lblTermCount);
        mScoreYouLabel = findViewById(R.id.lblScoreYou);
        mScoreOpponentLabel = findViewById(R.id.lblScoreOpponent);
        mMessageLabel = findViewById(R.id.lblGameMessage);
        mOpponentAvatar = findViewById(R.id.avatarOpponent);
        mTimeBar = findViewById(R.id.progressTime);
        mSuggestionViews = new TextView[] {findViewById(R.id.suggestion1), findViewById(R.id.suggestion2), findViewById(R.id.suggestion3)};
        mOpponentPickViews = new ImageView[] {findViewById(R.id.opponentPick1), findViewById(R.id.opponentPick2), findViewById(R.id.opponentPick3)};

        for (int i = 0; i < mSuggestionViews.length; i++) {
            final int index = i;
            mSuggestionViews[i].setOnClickListener(v -> onSuggestionClicked(index));
        }

        // Delay between typed characters of the term, in milliseconds.
        mTermLabel.setCharacterDelay(75);
        mTermLabel.setListener(this::onTermTyped);

        mGame = new QuizGame();
        mGame.setGameType(GameType.getGameTypeFromString(getIntent().getStringExtra("gameType")));
        // The titles are fixed English text per game type, not string resources.
        setTitle(mGame.isMulti() ? "Heads Up" : mGame.isSurvival() ? "Survival" : "Normal");

        // A signed-in player plays under the Play Games name
        com.google.android.gms.games.Player account = ((QuizApplication) getApplication()).getPlayer();
        // Without a Play Games account the player is named "You".
        mYou = new Player(account != null ? account.getDisplayName() : "You");

        if (mGame.isMulti()) {
            // A MULTI game takes its length from the questionCount extra, defaulting to
            // TERM_COUNT.
            mGame.setTermCount(getIntent().getIntExtra("questionCount", Constants.TERM_COUNT));
            setupOpponent();
        } else {
            // SURVIVAL asks for the most terms it can use, since it ends at the first wrong pick.
            mGame.setTermCount(mGame.isSurvival() ? Constants.MAX_SURVIVAL_TERMS : Constants.TERM_COUNT);
        }

        fetchTerms();
    }

    @Override
    public void onDestroy() {
        // Pending opponent answers and term switches are dropped so none runs after the activity
        // is gone.
        mHandler.removeCallbacksAndMessages(null);
        if (mTimer != null)
            mTimer.cancel();
        // Cleared so a typing animation that ends later cannot start a countdown.
        mTermLabel.setListener(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Loads the wins count from the leaderboard so a MULTI win can submit the next count.
     */
    public void setPlayWins() {
        // Without a signed-in player nothing is loaded and the stored wins count stays as it was.
        if (!isSignedIn()) return;

        Games.getLeaderboardsClient(this, GoogleSignIn.getLastSignedInAccount(this))
                .loadCurrentPlayerLeaderboardScore(getString(R.string.leaderboard_wins), LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC)
                .addOnSuccessListener(this, scoreResult -> ((QuizApplication) getApplication())
                        .setPlayWinCount(Utils.isScoreResultValid(scoreResult) ? (int) scoreResult.get().getRawScore() : 0));
    }

    /**
     * The bonus for a right pick: MAX_TIME_BONUS with the full countdown left, falling in step
     * with the whole seconds left. For example 15 s gives 5, 12 s gives 4 and 1 s gives 0.
     */
    public static int getTimeBonus(int secondsLeft) {
        // The product is taken in ints before the float division, and Math.round turns the
        // quotient into the nearest whole point.
        return Math.round(Constants.MAX_TIME_BONUS * secondsLeft / (float) Constants.TIME_PER_TERM);
    }

    /**
     * A rematch brings its own opponent; otherwise one is made up to match the stored skill rank.
     */
    private void setupOpponent() {
        mOpponent = new Opponent();
        Bundle extras = getIntent().getExtras();

        // A rematch supplies the same keys finishGame writes, so the same opponent returns.
        if (extras.containsKey("opponentName")) {
            mOpponent.setName(extras.getString("opponentName"));
            mOpponent.setAvatarResourceId(extras.getInt("opponentAvatarResourceId"));
            // The difficulty travels as its ordinal and is looked up again here.
            mOpponent.setDifficulty(Opponent.Difficulty.values()[extras.getInt("opponentDifficulty")]);
        } else {
            mOpponent.setGender(mOpponent.getRandomGender());
            mOpponent.setName(NamesHelper.getRandomName(mOpponent.getGender()));
            TypedArray avatars = getResources().obtainTypedArray(mOpponent.getGender() == Opponent.Gender.FEMALE ?
                    R.array.female_avatar_ids : R.array.male_avatar_ids);
            // One avatar is drawn at random from the array for the opponent's gender.
            mOpponent.setAvatarResourceId(avatars.getResourceId(Utils.randInt(0, avatars.length() - 1), 0));
            avatars.recycle();
            // A new opponent's difficulty is drawn from the player's stored skill rank.
            mOpponent.setDifficulty(Opponent.randomDifficulty(PrefUtils.getSkillRank(this)));
        }

        findViewById(R.id.layoutOpponent).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.lblOpponentName)).setText(NamesHelper.getFirstName(mOpponent.getName()));
        mOpponentAvatar.setImageResource(mOpponent.getAvatarResourceId());
        // The pick markers show the opponent's avatar on the suggestion it picked.
        for (ImageView view : mOpponentPickViews) {
            view.setImageResource(mOpponent.getAvatarResourceId());
        }
    }

    private void fetchTerms() {
        // The count asked for is the one set in onCreate.
        getTerms("/v1/quiz/terms?count=" + mGame.getTermCount(), terms -> {
            // The ranked suggestion comes first, so mix them up
            for (Term term : terms) {
                // Arrays.asList is backed by the array, so shuffling the list reorders the term's
                // suggestions in place.
                Collections.shuffle(Arrays.asList(term.getSuggestions()));
            }
            mGame.setTerms(terms);
            // Fewer terms than asked for shorten the game to what arrived.
            mGame.setTermCount(Math.min(mGame.getTermCount(), terms.length));
            mMessageLabel.setVisibility(View.GONE);
            showTerm();
        }, this::showError);
    }

    private void showError() {
        mMessageLabel.setText(R.string.game_terms_error);
        mMessageLabel.setVisibility(View.VISIBLE);
    }

    private void showTerm() {
        int index = mGame.getCurrentTermIndex();
        Suggestion[] suggestions = mGame.getTerms()[index].getSuggestions();

        // Both picks reset so the click and opponent handlers accept one pick each for the new
        // term.
        mYouPick = -1;
        mOpponentPick = -1;
        // Each term is expected to have at least three suggestions, one per view.
        for (int i = 0; i < mSuggestionViews.length; i++) {
            mSuggestionViews[i].setText(suggestions[i].getSuggestionText());
            mSuggestionViews[i].setBackgroundColor(ContextCompat.getColor(this, R.color.white));
            mSuggestionViews[i].setVisibility(View.INVISIBLE);
            mOpponentPickViews[i].setVisibility(View.INVISIBLE);
            // The suggestion with a positive rank is the right one; after the shuffle its position
            // changes from term to term.
            if (suggestions[i].getRank() > 0)
                mGame.setCorrectSuggestionIndex(i);
        }

        if (mGame.isMulti()) {
            mOpponent.setAnswerDisplayed(false);
            // The opponent's avatar is dimmed until it answers; opponentAnswer restores it.
            mOpponentAvatar.setAlpha(0.4f);
        }

        // SURVIVAL shows only the term number, since its length is open; the others show it as in
        // "3/10".
        mTermCountLabel.setText(mGame.isSurvival() ? String.valueOf(index + 1) : (index + 1) + "/" + mGame.getTermCount());
        mTimeBar.setProgress(mTimeBar.getMax());
        mTermLabel.animateText(mGame.getTerms()[index].getTermText());
    }

    /**
     * Once the term is typed out, the suggestions show and the countdown starts.
     */
    private void onTermTyped() {
        for (TextView view : mSuggestionViews) {
            view.setVisibility(View.VISIBLE);
        }

        // The bar drains over the whole countdown on its own; the timer below only tracks whole
        // seconds for the bonus.
        ProgressBarAnimation animation = new ProgressBarAnimation(mTimeBar, mTimeBar.getMax(), 0);
        animation.setDuration(Constants.TIME_PER_TERM * 1000);
        mTimeBar.startAnimation(animation);

        mGame.setTimeLeft(Constants.TIME_PER_TERM);
        mTimer = new MoreAccurateTimer(Constants.TIME_PER_TERM * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounded up, so 9400 ms left counts as 10 seconds for the time bonus.
                mGame.setTimeLeft((int) Math.ceil(millisUntilFinished / 1000.0));
            }

            @Override
            public void onFinish() {
                mGame.setTimeLeft(0);
                endTerm();
            }
        }.start();

        mGame.setExpectingAnswer(true);

        if (mGame.isMulti()) {
            // The opponent's answer time is in seconds, hence the factor of 1000.
            mHandler.postDelayed(mOpponentAnswerTask, mOpponent.getRandomTimeToAnswer() * 1000);
        }
    }

    private void onSuggestionClicked(int index) {
        // Taps before the suggestions open, after the term ended, or after a first pick are
        // ignored.
        if (!mGame.isExpectingAnswer() || mYouPick != -1) return;

        mYouPick = index;
        boolean correct = index == mGame.getCorrectSuggestionIndex();
        // The bonus uses the seconds left at the moment of the tap.
        score(mYou, correct);
        playSound(correct);
        mSuggestionViews[index].setBackgroundColor(ContextCompat.getColor(this, correct ? R.color.correct_label : R.color.wrong_label));

        // In MULTI the term goes on until the opponent has answered too
        if (!mGame.isMulti() || mOpponentPick != -1)
            endTerm();
    }

    private void opponentAnswer() {
        int correctIndex = mGame.getCorrectSuggestionIndex();
        // The opponent is told whether the player picked right; the player may not have picked
        // yet, in which case this is false.
        mOpponentPick = mOpponent.getAnswerIndex(correctIndex, mGame.getTerms()[mGame.getCurrentTermIndex()].getDifficulty(), mYouPick == correctIndex);
        score(mOpponent, mOpponentPick == correctIndex);
        // Full opacity shows that the opponent has answered; its pick marker stays hidden until
        // endTerm.
        mOpponentAvatar.setAlpha(1f);

        if (mYouPick != -1)
            endTerm();
    }

    private void score(Player player, boolean correct) {
        if (correct) {
            player.setCorrectCount(player.getCorrectCount() + 1);
            player.setScore(player.getScore() + Constants.SCORE_PER_TERM + getTimeBonus(mGame.getTimeLeft()));
        } else {
            player.setWrongCount(player.getWrongCount() + 1);
        }
    }

    private void playSound(boolean correct) {
        if (!PrefUtils.getSoundEnabled(this)) return;

        MediaPlayer player = MediaPlayer.create(this, correct ? R.raw.correct : R.raw.wrong);
        // create() gives null when the sound can't be prepared
        if (player == null) return;
        player.setOnCompletionListener(MediaPlayer::release);
        player.start();
    }

    /**
     * Ends the current term: a player who has not picked counts wrong, the right suggestion and
     * the opponent's pick show, then the next term or the summary follows.
     */
    private void endTerm() {
        // Reached from the player's pick, the opponent's pick or the timer's finish; clearing the
        // flag first stops any further pick in the pause.
        mGame.setExpectingAnswer(false);
        mTimer.cancel();
        mTimeBar.clearAnimation();
        // A term that ends early must not get an opponent answer afterwards.
        mHandler.removeCallbacks(mOpponentAnswerTask);

        // No pick before the end counts as a wrong answer.
        if (mYouPick == -1)
            score(mYou, false);

        if (mGame.isMulti()) {
            if (mOpponentPick == -1)
                score(mOpponent, false);
            else
                mOpponentPickViews[mOpponentPick].setVisibility(View.VISIBLE);
            mOpponent.setAnswerDisplayed(true);
            mScoreOpponentLabel.setText(String.valueOf(mOpponent.getScore()));
        }

        int correctIndex = mGame.getCorrectSuggestionIndex();
        mSuggestionViews[correctIndex].setBackgroundColor(ContextCompat.getColor(this, R.color.correct_label));
        mScoreYouLabel.setText(String.valueOf(mYou.getScore()));

        int nextIndex = mGame.getCurrentTermIndex() + 1;
        // SURVIVAL also ends on a wrong or missing pick: a miss on the third term gives nextIndex
        // 3 and ends the game.
        boolean gameOver = nextIndex >= mGame.getTermCount() || (mGame.isSurvival() && mYouPick != correctIndex);
        // The index moves on even when the game ends, so finishGame's termCount is the number of
        // terms played.
        mGame.setCurrentTermIndex(nextIndex);

        mHandler.postDelayed(gameOver ? this::finishGame : this::showTerm,
                mGame.isMulti() ? Constants.SWITCH_TERM_DELAY_MULTI : Constants.SWITCH_TERM_DELAY_SINGLE);
    }

    private void finishGame() {
        Intent intent = new Intent(this, SummaryActivity.class);
        intent.putExtra("gameType", mGame.getGameType().name());
        // The number of terms played, taken from the index endTerm advanced.
        intent.putExtra("termCount", mGame.getCurrentTermIndex());

        if (mGame.isMulti()) {
            // A win moves the skill rank up one, a loss down one
            int skillRank = PrefUtils.getSkillRank(this);
            // A tie leaves the skill rank unchanged; the rank stays within MIN_SKILL_RANK and
            // MAX_SKILL_RANK.
            if (mYou.getScore() > mOpponent.getScore())
                skillRank = Math.min(skillRank + 1, Constants.MAX_SKILL_RANK);
            else if (mYou.getScore() < mOpponent.getScore())
                skillRank = Math.max(skillRank - 1, Constants.MIN_SKILL_RANK);
            PrefUtils.setSkillRank(this, skillRank);

            intent.putExtra("correctCountYou", mYou.getCorrectCount());
            intent.putExtra("wrongCountYou", mYou.getWrongCount());
            intent.putExtra("scoreYou", mYou.getScore());
            intent.putExtra("correctCountOpponent", mOpponent.getCorrectCount());
            intent.putExtra("wrongCountOpponent", mOpponent.getWrongCount());
            intent.putExtra("scoreOpponent", mOpponent.getScore());
            intent.putExtra("nameYou", mYou.getName());
            intent.putExtra("opponentName", mOpponent.getName());
            // The opponent's name, avatar and difficulty ordinal use the keys setupOpponent reads,
            // so a rematch can rebuild this opponent.
            intent.putExtra("opponentAvatarResourceId", mOpponent.getAvatarResourceId());
            intent.putExtra("opponentDifficulty", mOpponent.getDifficulty().ordinal());
        } else {
            intent.putExtra("correctCount", mYou.getCorrectCount());
            // SURVIVAL sends only the correct count; NORMAL also sends the wrong count and the
            // score.
            if (mGame.isNormal()) {
                intent.putExtra("wrongCount", mYou.getWrongCount());
                intent.putExtra("score", mYou.getScore());
            }
        }

        startActivity(intent);
        // finish() takes the game off the back stack, so leaving the summary does not return here.
        finish();
    }
}
