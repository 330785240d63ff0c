/*
 * Shows the end-of-game summary for the normal, survival and head-to-head modes, and acts on the
 * result. onCreate reads the result from the Intent extras into a Player and an Opponent, loads
 * the stored local best, starts an optional native ad and then posts displayResultsTask. That task
 * counts each score label up with chained ValueAnimators. When the last animator ends, or the
 * player skips, displayActions reveals the buttons, which in turn runs handlePlayGamesStuff once
 * to save local bests, update Play Games achievements and leaderboards, and report new personal
 * bests. The survival mode skips the count-up and goes straight to displayActions.
 */
package com.telmevan.telmevan.ui;

import android.animation.Animator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.app.ActivityOptions;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.makeramen.roundedimageview.RoundedImageView;
import com.telmevan.telmevan.R;
import com.telmevan.telmevan.model.Constants;
import com.telmevan.telmevan.model.GameType;
import com.telmevan.telmevan.model.Opponent;
import com.telmevan.telmevan.model.Player;
import com.telmevan.telmevan.utils.NamesHelper;
import com.telmevan.telmevan.utils.PrefUtils;
import com.telmevan.telmevan.utils.Utils;

import java.util.ArrayList;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * Also receives the outcome of the rematch dialog opened by the secondary button in head-to-head
 * games.
 */
public class SummaryActivity extends ToolbarActivity implements
        RematchDialog.RematchListener {
    private TextView mYouLabel;
    private TextView mOpponentLabel;
    private TextView mYouCorrectLabel;
    private TextView mOpponentCorrectLabel;
    private TextView mYouScoreLabel;
    private TextView mOpponentScoreLabel;
    private TextView mYouBonusLabel;
    private TextView mOpponentBonusLabel;
    private TextView mYouFinalScoreLabel;
    private TextView mOpponentFinalScoreLabel;

    private GameType mGameType = GameType.NORMAL;
    private Player mYou;
    private Opponent mOpponent;
    private int mTermCount;

    /**
     * Holds every animator started by countUpTextView, in start order, so that skipping can jump
     * each one to its final value.
     */
    private ArrayList<ValueAnimator> mValueAnimators;
    private LinearLayout mLayoutSingle1;
    private RelativeLayout mLayoutSingle2;
    private RelativeLayout mLayoutSummaryActions;
    private ImageView mLogo;
    private TextView mTermCountLabel;
    private TextView mCorrectCountLabel;
    private TextView mBaseScoreLabel;
    private TextView mTimeBonusLabel;
    private TextView mFinalScoreLabel;
    private TextView mFinalScoreSub;
    private TextView mResultYou;
    private TextView mResultOpponent;
    private TextView mResultTie;
    private LinearLayout mLayoutGamesButtons;
    private TableLayout mLayoutMulti;
    private TableRow mRowResultMulti;
    private Handler mHandler;
    private FancyButton mBtnSecondary;
    private Menu mMenu;
    private RoundedImageView mAvatarImageYou;
    private RoundedImageView mAvatarImageOpponent;
    private CardView mLayoutAd;

    private NativeAd mNativeAd;
    private boolean mDisplayAds;
    private ConsentStatus mConsentStatus;

    /**
     * Passed on to the rematch dialog; it stays 0 unless a head-to-head game supplies the extra.
     */
    private int mOpponentDifficulty = 0;
    /**
     * Best local result before this game, read by loadCurrentHighScore: the survival streak in
     * survival mode, otherwise the quiz high score. It is compared against this game's result but
     * is never updated here.
     */
    private long mCurrentHighScoreLocal = -1;
    /**
     * Set once handlePlayGamesStuff has run; from then on the back key closes the screen instead
     * of acting as skip.
     */
    private boolean mPlayGamesHandled = false;

    /**
     * Receives the Play Games icon, which loads asynchronously, for the player's avatar; a null
     * drawable leaves the current image unchanged.
     */
    private ImageManager.OnImageLoadedListener avatarImageListener = (uri, drawable, isRequestedDrawable) -> {
        if (drawable != null) {
            RoundedImageView avatarImage = findViewById(R.id.avatar_image_you);
            avatarImage.setImageDrawable(drawable);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The orientation is fixed before super.onCreate so the activity is not recreated in a
        // different orientation.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_summary);

        initializeToolbar(false);
        showCloseButton();
        setTitle(getString(R.string.game_summary_title));

        mLogo = findViewById(R.id.logo);

        mTermCountLabel = findViewById(R.id.questionCount);
        RelativeLayout gameType = findViewById(R.id.gameType);
        ImageView gameTypeImage = findViewById(R.id.gameTypeImage);
        TextView gameTypeLabel = findViewById(R.id.gameTypeLabel);

        mCorrectCountLabel = findViewById(R.id.correctCount);

        mBaseScoreLabel = findViewById(R.id.baseScore);
        mTimeBonusLabel = findViewById(R.id.timeBonus);
        mFinalScoreLabel = findViewById(R.id.finalScore);
        mFinalScoreSub = findViewById(R.id.finalScoreLabel);

        mLayoutSingle1 = findViewById(R.id.layoutSummarySingle1);
        mLayoutSingle2 = findViewById(R.id.layoutSummarySingle2);
        mLayoutMulti = findViewById(R.id.layoutSummaryMulti);
        mRowResultMulti = findViewById(R.id.rowResultMulti);
        mResultYou = findViewById(R.id.lblResultYou);
        mResultOpponent = findViewById(R.id.lblResultOpponent);
        mResultTie = findViewById(R.id.lblResultTie);

        mLayoutGamesButtons = findViewById(R.id.layoutGamesButtons);

        FancyButton btnAchievements = findViewById(R.id.btnAchievements);
        FancyButton btnLeaderboards = findViewById(R.id.btnLeaderboards);

        // Tints each stat tile's shared background shape with its own colour (see setColor).
        setColor(mTermCountLabel, "#ed9404");
        setColor(gameType, "#db3236");
        setColor(mCorrectCountLabel, "#6d4c41");
        setColor(mBaseScoreLabel, "#3cba54");
        setColor(mTimeBonusLabel, "#455A64");

        mYouLabel = findViewById(R.id.lblYou);
        mOpponentLabel = findViewById(R.id.lblOpponent);
        mYouCorrectLabel = findViewById(R.id.lblYouCorrect);
        mOpponentCorrectLabel = findViewById(R.id.lblOpponentCorrect);
        mYouScoreLabel = findViewById(R.id.lblYouScore);
        mOpponentScoreLabel = findViewById(R.id.lblOpponentScore);
        mYouBonusLabel = findViewById(R.id.lblYouBonus);
        mOpponentBonusLabel = findViewById(R.id.lblOpponentBonus);
        mYouFinalScoreLabel = findViewById(R.id.lblYouFinalScore);
        mOpponentFinalScoreLabel = findViewById(R.id.lblOpponentFinalScore);

        mLayoutSummaryActions = findViewById(R.id.layoutSummaryActions);
        FancyButton btnDone = findViewById(R.id.btnDone);
        mBtnSecondary = findViewById(R.id.btnSecondary);
        mLayoutAd = findViewById(R.id.layout_ad);

        // List to hold all the value animators so they can be ended if the user
        // decides to skip the animations
        mValueAnimators = new ArrayList<>();

        // Both ad flags must be set before setupNativeAd, which reads them to decide whether to
        // load an ad and how to build the request.
        mDisplayAds = ((QuizApplication) getApplication()).displayAds();
        mConsentStatus = ConsentInformation.getInstance(this).getConsentStatus();
        setupNativeAd();

        // Player and Opponent must exist before getData fills them, and the head-to-head labels
        // above must already be bound because getData writes the names into them.
        mYou = new Player();
        mOpponent = new Opponent();

        getData();

        // Runs after getData because the best to load depends on the game type read from the
        // extras.
        loadCurrentHighScore();

        mTermCountLabel.setText(String.valueOf(mTermCount));

        // Survival shows only the answer streak, so its final value is set here without a count-up
        // and its second panel is shown right away.
        if (mGameType == GameType.NORMAL) {
            gameTypeImage.setImageResource(R.drawable.ic_person_white_36dp);
            gameTypeLabel.setText("NORMAL");
        } else if (mGameType == GameType.SURVIVAL) {
            gameTypeImage.setImageResource(R.drawable.ic_infinity_white_36dp);
            gameTypeLabel.setText("SURVIVAL");
            mFinalScoreSub.setText("ANSWER STREAK");
            mFinalScoreLabel.setText(String.valueOf(mYou.getCorrectCount()));
            mLayoutSingle2.setVisibility(View.VISIBLE);
        } else {
            gameTypeImage.setImageResource(R.drawable.ic_group_white_36dp);
            gameTypeLabel.setText("HEADS UP");
        }

        btnDone.setOnClickListener(v -> finish());

        mBtnSecondary.setText((mGameType == GameType.MULTI) ? "REMATCH" : "PLAY AGAIN");
        // Normal and survival games restart GameActivity with a slide-up transition and close this
        // screen; head-to-head opens the rematch dialog instead.
        mBtnSecondary.setOnClickListener(v -> {
            if (mGameType == GameType.NORMAL || mGameType == GameType.SURVIVAL) {
                Intent intent = new Intent(SummaryActivity.this, GameActivity.class);
                intent.putExtra("gameType", mGameType.name());
                intent.putExtra("playingAgain", true);

                Bundle options = ActivityOptions.makeCustomAnimation(SummaryActivity.this, R.anim.slide_in_up, R.anim.hold).toBundle();
                startActivity(intent, options);

                finish();
            } else {
                requestRematch();
            }
        });

        btnAchievements.setOnClickListener(v -> showAchievements());
        btnLeaderboards.setOnClickListener(v -> showLeaderboards());

        mHandler = new Handler();
        // The count-up starts half a second after creation; onDestroy removes this callback so it
        // cannot run on a dead activity.
        mHandler.postDelayed(displayResultsTask, 500);
    }

    @Override
    public void onDestroy() {
        // Releasing the image drawables and destroying the native ad frees their resources once
        // the screen is gone.
        mHandler.removeCallbacks(displayResultsTask);
        if (mAvatarImageYou != null)
            mAvatarImageYou.setImageDrawable(null);
        if (mAvatarImageOpponent != null)
            mAvatarImageOpponent.setImageDrawable(null);
        mLogo.setImageDrawable(null);
        if (mNativeAd != null)
            mNativeAd.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Until the results are final, back acts like the skip action and ends the animations
        // instead of leaving. If the menu is not yet inflated, back does nothing.
        if (!mPlayGamesHandled) {
            if (mMenu == null) return;
            MenuItem item = mMenu.findItem(R.id.action_skip);
            if (item != null) {
                onOptionsItemSelected(item);
            }
        } else {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_summary, menu);
        mMenu = menu;
        // Survival has no count-up to skip, so the skip action is hidden from the start.
        if (mGameType == GameType.SURVIVAL) {
            mMenu.findItem(R.id.action_skip).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_skip) {
            // end() after clearing the start delay jumps each animator, including ones still
            // waiting, to its final value and fires its end callback. The last one therefore still
            // calls displayActions.
            for (ValueAnimator animator : mValueAnimators) {
                animator.setStartDelay(0);
                animator.end();
                item.setVisible(false);
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onFinishRematchRequest(Boolean success) {
        // The button is greyed out after any rematch attempt so that it cannot be sent twice; the
        // screen closes only when the request succeeded.
        mBtnSecondary.setEnabled(false);
        mBtnSecondary.setTextColor(Color.parseColor("#b3b3b3"));

        if (success) {
            finish();
        }
    }

    /**
     * Keys differ by mode: normal and survival use unsuffixed keys, head-to-head uses You/Opponent
     * suffixes. With no extras at all, the type stays NORMAL, the term count stays 0 and the
     * players keep their defaults.
     */
    private void getData() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing gameType extra falls back to NORMAL; a missing termCount falls back to 10.
            mGameType = GameType.getGameTypeFromString(extras.getString("gameType", GameType.NORMAL.name()));
            mTermCount = extras.getInt("termCount", 10);

            if (mGameType == GameType.NORMAL) {
                mYou.setCorrectCount(extras.getInt("correctCount", 0));
                mYou.setWrongCount(extras.getInt("wrongCount", 0));
                mYou.setScore(extras.getInt("score", 0));
            } else if (mGameType == GameType.SURVIVAL) {
                mYou.setCorrectCount(extras.getInt("correctCount", 0));
            } else {
                mYou.setCorrectCount(extras.getInt("correctCountYou", 0));
                mYou.setWrongCount(extras.getInt("wrongCountYou", 0));
                mYou.setScore(extras.getInt("scoreYou", 0));

                mOpponent.setCorrectCount(extras.getInt("correctCountOpponent", 0));
                mOpponent.setWrongCount(extras.getInt("wrongCountOpponent", 0));
                mOpponent.setScore(extras.getInt("scoreOpponent", 0));

                mYou.setName(extras.getString("nameYou", "You"));
                mOpponent.setName(extras.getString("opponentName", "Unknown"));
                mOpponent.setAvatarResourceId(extras.getInt("opponentAvatarResourceId", 0));

                // Read without a default, so it is 0 when the extra is absent.
                mOpponentDifficulty = extras.getInt("opponentDifficulty");

                mYouLabel.setText(NamesHelper.getFirstName(mYou.getName()));
                mOpponentLabel.setText(NamesHelper.getFirstName(mOpponent.getName()));

                setAvatars();
            }
        }
    }

    /**
     * Only head-to-head games call this, because only that layout shows avatars.
     */
    private void setAvatars() {
        mAvatarImageYou = findViewById(R.id.avatar_image_you);
        mAvatarImageOpponent = findViewById(R.id.avatar_image_opponent);

        com.google.android.gms.games.Player account = ((QuizApplication) getApplication()).getPlayer();
        // A signed-in Play Games player with an icon gets that icon through avatarImageListener.
        // Otherwise the avatar chosen in preferences is decoded and scaled to 150 by 150 pixels.
        if (account != null && account.hasIconImage()) {
            ImageManager imageManager = ImageManager.create(this);
            imageManager.loadImage(avatarImageListener, account.getIconImageUri());
        } else {
            int avatarResId = PrefUtils.getAvatarResourceId(SummaryActivity.this);
            Bitmap bitmapOrg = BitmapFactory.decodeResource(getResources(), avatarResId);
            Bitmap bitmap = Bitmap.createScaledBitmap(bitmapOrg, 150, 150, true);
            mAvatarImageYou.setImageBitmap(bitmap);
        }

        // The opponent's avatar always comes from the resource id passed in the extras.
        Bitmap bitmapOrg = BitmapFactory.decodeResource(getResources(), mOpponent.getAvatarResourceId());
        Bitmap bitmap = Bitmap.createScaledBitmap(bitmapOrg, 150, 150, true);
        mAvatarImageOpponent.setImageBitmap(bitmap);
    }

    /**
     * Animates view from 0 up to finalValue over duration ms after startDelay, adds the animator
     * to mValueAnimators, and appends symbol to each value shown. Exactly one call per game passes
     * isLast as true; that animator fades in the final-score panel in normal mode when it starts,
     * and calls displayActions when it ends.
     */
    private void countUpTextView(final TextView view, int duration, int startDelay, int finalValue, final char symbol, final boolean isLast) {
        ValueAnimator animator = new ValueAnimator();
        animator.setObjectValues(0, finalValue);

        animator.addUpdateListener(animation -> view.setText("" + animation.getAnimatedValue() + symbol));
        // Start is always 0, so this yields round(finalValue times fraction); for finalValue 70 at
        // fraction 0.5 it shows 35. A duration of 0 jumps straight to finalValue once the delay
        // passes.
        animator.setEvaluator(new TypeEvaluator<Integer>() {
            public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
                return Math.round((endValue - startValue) * fraction);
            }
        });

        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (isLast && mGameType == GameType.NORMAL) {
                    Animation anim = AnimationUtils.loadAnimation(SummaryActivity.this, R.anim.fade_in);
                    mLayoutSingle2.setVisibility(View.VISIBLE);
                    mLayoutSingle2.startAnimation(anim);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (isLast) {
                    displayActions();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        animator.setStartDelay(startDelay);
        animator.setDuration(duration);
        animator.start();

        // Added after start() so a skip can end it, even while it is still in its start delay.
        mValueAnimators.add(animator);
    }

    /**
     * Reached once per game: from the last count-up animator, or directly for survival. It hides
     * skip, shows the head-to-head verdict, offers Play Games buttons or a local high-score
     * notice, and then records the result.
     */
    private void displayActions() {
        if (mMenu != null) {
            mMenu.findItem(R.id.action_skip).setVisible(false);
        }

        Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_in);

        if (mGameType == GameType.MULTI) {
            // The verdict bounces forever. The end listener also restarts a fresh bounce on the
            // player's label whenever the current one ends.
            Animation bounce = AnimationUtils.loadAnimation(this, R.anim.text_bounce);
            bounce.setRepeatCount(Animation.INFINITE);

            bounce.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    Animation bounce = AnimationUtils.loadAnimation(SummaryActivity.this, R.anim.text_bounce);
                    bounce.setAnimationListener(this);
                    mResultYou.startAnimation(bounce);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            // The higher final score wins; with equal scores both labels are hidden and the tie
            // label is shown instead.
            if (mYou.getScore() > mOpponent.getScore()) {
                mResultYou.setTextColor(ContextCompat.getColor(this, R.color.correct_label));
                mResultOpponent.setTextColor(ContextCompat.getColor(this, R.color.wrong_label));
                mResultYou.setText("WIN");
                mResultYou.setAnimation(bounce);
                mResultOpponent.setText("LOSS");
            } else if (mYou.getScore() < mOpponent.getScore()) {
                mResultYou.setTextColor(ContextCompat.getColor(this, R.color.wrong_label));
                mResultOpponent.setTextColor(ContextCompat.getColor(this, R.color.correct_label));
                mResultYou.setText("LOSS");
                mResultYou.setAnimation(bounce);
                mResultOpponent.setText("WIN");
            } else {
                mResultYou.setVisibility(View.INVISIBLE);
                mResultOpponent.setVisibility(View.INVISIBLE);
                mResultTie.setVisibility(View.VISIBLE);
            }

            mRowResultMulti.setVisibility(View.VISIBLE);
            mRowResultMulti.startAnimation(anim);
        }

        if (isSignedIn()) {
            mLayoutGamesButtons.setVisibility(View.VISIBLE);
            mLayoutGamesButtons.startAnimation(anim);
        } else {
            // Survival compares the correct-answer streak and the other modes compare the score.
            // Either is measured against the stored best, which has not yet been overwritten
            // because handlePlayGamesStuff runs after this check.
            if ((mGameType == GameType.SURVIVAL && mYou.getCorrectCount() > mCurrentHighScoreLocal) ||
                    (mGameType != GameType.SURVIVAL && mYou.getScore() > mCurrentHighScoreLocal)) {
                Snackbar snackbar = Snackbar.make(findViewById(R.id.summaryContainer), "New High Score!", Snackbar.LENGTH_LONG);
                snackbar.show();
            }
        }

        mLayoutSummaryActions.setVisibility(View.VISIBLE);
        mLayoutSummaryActions.startAnimation(anim);

        handlePlayGamesStuff();
    }

    /**
     * Guarded by mPlayGamesHandled so that a second call does nothing. It writes the new local
     * best and then, only when signed in, updates achievements and submits scores.
     */
    private void handlePlayGamesStuff() {
        // Functionality should only be handled once
        if (mPlayGamesHandled) return;
        mPlayGamesHandled = true;

        // Achievements and scores should only be updated if at least one question was answered correctly
        if (mYou.getCorrectCount() == 0) return;

        // The local best is replaced only when beaten, and mCurrentHighScoreLocal keeps the old
        // value for the comparisons that follow.
        if (mGameType != GameType.SURVIVAL && mYou.getScore() > mCurrentHighScoreLocal) {
            PrefUtils.setHighScoreQuiz(this, mYou.getScore());
        } else if (mGameType == GameType.SURVIVAL && mYou.getCorrectCount() > mCurrentHighScoreLocal) {
            PrefUtils.setSurvivalStreak(this, mYou.getCorrectCount());
        }

        if (isSignedIn()) {
            // Each cumulative achievement grows by this game's correct count; with 7 correct, all
            // four advance by 7.
            incrementAchievement(getString(R.string.achievement_correct_10_suggestions), mYou.getCorrectCount());
            incrementAchievement(getString(R.string.achievement_correct_50_suggestions), mYou.getCorrectCount());
            incrementAchievement(getString(R.string.achievement_correct_100_suggestions), mYou.getCorrectCount());
            incrementAchievement(getString(R.string.achievement_correct_500_suggestions), mYou.getCorrectCount());

            // The survival thresholds stack: a streak of 12 unlocks the 5 and 10 achievements but
            // not 25.
            if (mGameType == GameType.SURVIVAL) {
                if (mYou.getCorrectCount() >= 5) {
                    unlockAchievement(getString(R.string.achievement_survival_5));
                }
                if (mYou.getCorrectCount() >= 10) {
                    unlockAchievement(getString(R.string.achievement_survival_10));
                }
                if (mYou.getCorrectCount() >= 25) {
                    unlockAchievement(getString(R.string.achievement_survival_25));
                }
            } else {
                if (mYou.getCorrectCount() == mTermCount) {
                    unlockAchievement(getString(R.string.achievement_perfect_game));
                }
                if (mYou.getScore() == 105) {
                    unlockAchievement(getString(R.string.achievement_perfect_score));
                }
            }

            // Survival submits the streak to its own leaderboard; the other modes submit the score
            // to the quiz high-score board.
            final String leaderboardId = getString((mGameType == GameType.SURVIVAL) ? R.string.leaderboard_survival : R.string.leaderboard_highscore_quiz);

            Task<ScoreSubmissionData> task = submitScoreImmediate(leaderboardId,
                    (mGameType == GameType.SURVIVAL) ? mYou.getCorrectCount() : mYou.getScore());
            if (task != null) {
                task.addOnSuccessListener(scoreSubmissionData -> {
                    if (scoreSubmissionData == null) return;

                    String message = null;
                    // The time span is passed to showLeaderboard(). Only the widest span with a new
                    // best produces a message.
                    int timeSpan = LeaderboardVariant.TIME_SPAN_ALL_TIME;

                    // Only the widest time span with a new best is reported
                    ScoreSubmissionData.Result scoreResult = scoreSubmissionData.getScoreResult(LeaderboardVariant.TIME_SPAN_ALL_TIME);
                    // Time spans are checked from widest to narrowest: all-time, then weekly, then
                    // daily. The first one with a new best sets the message and the span that VIEW
                    // opens.
                    if (scoreResult != null && scoreResult.newBest) {
                        // The beat-own-score achievement needs an earlier local best above 0 that
                        // the submitted raw score exceeds, so a first ever game does not unlock
                        // it.
                        if (mCurrentHighScoreLocal > 0) {
                            if (scoreResult.rawScore > mCurrentHighScoreLocal) {
                                if (isSignedIn()) {
                                    unlockAchievement(getString(R.string.achievement_beat_own_score));
                                }
                            }
                        }
                        message = "New Personal Best!";
                    } else {
                        timeSpan = LeaderboardVariant.TIME_SPAN_WEEKLY;
                        scoreResult = scoreSubmissionData.getScoreResult(LeaderboardVariant.TIME_SPAN_WEEKLY);
                        if (scoreResult != null && scoreResult.newBest) {
                            message = "Weekly Personal Best!";
                        } else {
                            timeSpan = LeaderboardVariant.TIME_SPAN_DAILY;
                            scoreResult = scoreSubmissionData.getScoreResult(LeaderboardVariant.TIME_SPAN_DAILY);
                            if (scoreResult != null && scoreResult.newBest) {
                                message = "Daily Personal Best!";
                            }
                        }
                    }

                    if (message != null) {
                        final int finalTimeSpan = timeSpan;
                        // The notice stays until dismissed, so the player has time to open the
                        // matching leaderboard view.
                        Snackbar.make(SummaryActivity.this.findViewById(R.id.summaryContainer), message, Snackbar.LENGTH_INDEFINITE)
                                .setAction("VIEW", v -> showLeaderboard(leaderboardId, finalTimeSpan))
                                .show();
                    }
                });
            }

            // Only a head-to-head win counts; each win achievement grows by one per win.
            if (mGameType == GameType.MULTI && mYou.getScore() > mOpponent.getScore()) {
                unlockAchievement(getString(R.string.achievement_win_1_game));
                incrementAchievement(getString(R.string.achievement_win_10_games), 1);
                incrementAchievement(getString(R.string.achievement_win_25_games), 1);
                incrementAchievement(getString(R.string.achievement_win_100_games), 1);

                // A negative cached count means the total win count has not been loaded yet.
                int currentWinCount = ((QuizApplication) getApplication()).getPlayWinCount();

                // Use the stored win count if there is one, otherwise load it from Google Play Games,
                // then add this win
                if (currentWinCount >= 0) {
                    // The cached count is bumped along with the submission so that the next win in
                    // this session skips the lookup.
                    submitScore(getString(R.string.leaderboard_wins), currentWinCount + 1);
                    ((QuizApplication) getApplication()).setPlayWinCount(currentWinCount + 1);
                } else {
                    // Loads the player's all-time public score on the wins leaderboard and adds
                    // this win to it. An invalid or absent result is treated as no earlier wins,
                    // so 1 is submitted.
                    Games.getLeaderboardsClient(this, GoogleSignIn.getLastSignedInAccount(this))
                            .loadCurrentPlayerLeaderboardScore(getString(R.string.leaderboard_wins), LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC)
                            .addOnSuccessListener(this, scoreResult -> {
                                // if not signed in, do nothing
                                if (!isSignedIn()) return;

                                if (Utils.isScoreResultValid(scoreResult)) {
                                    submitScore(getString(R.string.leaderboard_wins), (int) scoreResult.get().getRawScore() + 1);
                                    ((QuizApplication) getApplication()).setPlayWinCount((int) scoreResult.get().getRawScore() + 1);
                                } else {
                                    submitScore(getString(R.string.leaderboard_wins), 1);
                                    ((QuizApplication) getApplication()).setPlayWinCount(1);
                                }
                            });
                }
            } else {
                // Losses and ties in head-to-head unlock nothing here.
                if (mGameType == GameType.NORMAL || mGameType == GameType.SURVIVAL) {
                    // Only unlock this achievement for single player play
                    unlockAchievement(getString(R.string.achievement_play_first_game_single));
                }
            }
        }
    }

    /**
     * mutate() gives this view its own copy of the background, so recolouring it does not change
     * other views built from the same drawable. Background types other than the three handled are
     * left as they are.
     */
    private void setColor(View view, String colorHex) {
        Drawable background = view.getBackground().mutate();
        if (background instanceof ShapeDrawable) {
            ((ShapeDrawable) background).getPaint().setColor(Color.parseColor(colorHex));
        } else if (background instanceof GradientDrawable) {
            ((GradientDrawable) background).setColor(Color.parseColor(colorHex));
        } else if (background instanceof ColorDrawable) {
            ((ColorDrawable) background).setColor(Color.parseColor(colorHex));
        }
    }

    /**
     * The dialog reports back through onFinishRematchRequest.
     */
    private void requestRematch() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        RematchDialog dialog = RematchDialog.newInstance(mOpponent.getName(), mOpponent.getAvatarResourceId(), mOpponentDifficulty);
        dialog.show(ft, "dialog");
    }

    /**
     * Called after getData so the stored best matches the game type just read.
     */
    private void loadCurrentHighScore() {
        if (mGameType == GameType.SURVIVAL) {
            mCurrentHighScoreLocal = PrefUtils.getSurvivalStreak(this);
        } else {
            mCurrentHighScoreLocal = PrefUtils.getHighScoreQuiz(this);
        }
    }

    /**
     * Does nothing when ads are disabled for the app. Otherwise the ad card is shown once a native
     * ad arrives and hidden if loading fails.
     */
    private void setupNativeAd() {
        if (!mDisplayAds)
            return;

        AdLoader.Builder builder = new AdLoader.Builder(this, "ca-app-pub-0000000000000000/0000000000")
                .forNativeAd(nativeAd -> {
                    // Show the ad.
                    if (mNativeAd != null)
                        mNativeAd.destroy();

                    // An ad that arrives after the activity is destroyed is destroyed at once
                    // rather than attached to dead views; isDestroyed needs API 17 or later.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) {
                        nativeAd.destroy();
                        return;
                    }
                    mNativeAd = nativeAd;

                    NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();
                    TemplateView template = findViewById(R.id.my_native_ad_view);
                    template.setStyles(styles);
                    template.setNativeAd(nativeAd);

                    mLayoutAd.setVisibility(View.VISIBLE);
                });

        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError errorCode) {
                mLayoutAd.setVisibility(View.GONE);
            }
        })
                .build();

        // The request carries the consent extras from getAdsBundle.
        adLoader.loadAd(new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, getAdsBundle()).build());
    }

    /**
     * Any consent status other than PERSONALIZED, including an unknown one, marks the request with
     * npa set to 1 so that non-personalized ads are served.
     */
    public Bundle getAdsBundle() {
        Bundle extras = new Bundle();
        // Check for whether we need non-personalized ads here
        if (mConsentStatus != ConsentStatus.PERSONALIZED) {
            extras.putString("npa", "1");
            Log.d("SummaryActivity", "Will show non-personalized ads");
        }
        return extras;
    }

    /**
     * Builds the count-up timeline. In normal mode, if every value is positive, correct count runs
     * from 250 to 650 ms, base score from 650 to 1350, time bonus from 1350 to 2050, and the final
     * score starts 250 ms later at 2300. A stage whose value is 0 runs with duration 0 and does
     * not push the later delays back.
     */
    public Runnable displayResultsTask = new Runnable() {
        @Override
        public void run() {
            Animation anim = AnimationUtils.loadAnimation(SummaryActivity.this, R.anim.fade_in);
            anim.setDuration(1000);

            // The score splits into a base part of correct times the per-term score plus a time
            // bonus. For example, with a score of 85, 7 correct and a per-term score of 10, the
            // bonus is 85 - 70 = 15 and the base is 70.
            int timeBonus = mYou.getScore() - (mYou.getCorrectCount() * Constants.SCORE_PER_TERM);
            int baseScore = mYou.getScore() - timeBonus;

            int delay = 650;

            if (mGameType == GameType.NORMAL) {
                mLayoutSingle1.setVisibility(View.VISIBLE);
                mLayoutSingle1.startAnimation(anim);

                if (mYou.getCorrectCount() > 0) {
                    countUpTextView(mCorrectCountLabel, 400, 250, mYou.getCorrectCount(), '\0', false);
                } else {
                    // With no correct answers the next stage starts at 250 ms, with no gap for the
                    // correct-count stage.
                    delay = 250;
                    countUpTextView(mCorrectCountLabel, 0, 250, mYou.getCorrectCount(), '\0', false);
                }

                if (baseScore > 0) {
                    countUpTextView(mBaseScoreLabel, 700, delay, baseScore, '\0', false);
                    delay += 700;
                } else {
                    countUpTextView(mBaseScoreLabel, 0, delay, baseScore, '\0', false);
                }

                if (timeBonus > 0) {
                    countUpTextView(mTimeBonusLabel, 700, delay, timeBonus, '\0', false);
                    delay += 700;
                } else {
                    countUpTextView(mTimeBonusLabel, 0, delay, timeBonus, '\0', false);
                }

                delay += 250;

                if (mYou.getScore() > 0) {
                    countUpTextView(mFinalScoreLabel, 700, delay, mYou.getScore(), '\0', true);
                } else {
                    countUpTextView(mFinalScoreLabel, 0, delay, mYou.getScore(), '\0', true);
                }
            } else if (mGameType == GameType.SURVIVAL) {
                // Survival has nothing to count up; its streak was already written in onCreate.
                displayActions();
            } else {
                mLayoutMulti.setVisibility(View.VISIBLE);
                mLayoutMulti.startAnimation(anim);

                // The opponent's score is split the same way as the player's.
                int timeBonusOpponent = mOpponent.getScore() - (mOpponent.getCorrectCount() * Constants.SCORE_PER_TERM);
                int baseScoreOpponent = mOpponent.getScore() - timeBonusOpponent;

                // Both columns share one timeline, and a stage is animated when either side's
                // value is positive. The opponent's final score is the last animator, so its end
                // triggers displayActions.
                if (mYou.getCorrectCount() > 0 || mOpponent.getCorrectCount() > 0) {
                    countUpTextView(mYouCorrectLabel, 400, 250, mYou.getCorrectCount(), '\0', false);
                    countUpTextView(mOpponentCorrectLabel, 400, 250, mOpponent.getCorrectCount(), '\0', false);
                } else {
                    delay = 250;
                    countUpTextView(mYouCorrectLabel, 0, 250, mYou.getCorrectCount(), '\0', false);
                    countUpTextView(mOpponentCorrectLabel, 0, 250, mOpponent.getCorrectCount(), '\0', false);
                }

                if (baseScore > 0 || baseScoreOpponent > 0) {
                    countUpTextView(mYouScoreLabel, 700, delay, baseScore, '\0', false);
                    countUpTextView(mOpponentScoreLabel, 700, delay, baseScoreOpponent, '\0', false);
                    delay += 700;
                } else {
                    countUpTextView(mYouScoreLabel, 0, delay, baseScore, '\0', false);
                    countUpTextView(mOpponentScoreLabel, 0, delay, baseScoreOpponent, '\0', false);
                }

                if (timeBonus > 0 || timeBonusOpponent > 0) {
                    countUpTextView(mYouBonusLabel, 700, delay, timeBonus, '\0', false);
                    countUpTextView(mOpponentBonusLabel, 700, delay, timeBonusOpponent, '\0', false);
                    delay += 700;
                } else {
                    countUpTextView(mYouBonusLabel, 0, delay, timeBonus, '\0', false);
                    countUpTextView(mOpponentBonusLabel, 0, delay, timeBonusOpponent, '\0', false);
                }

                if (mYou.getScore() > 0 || mOpponent.getScore() > 0) {
                    countUpTextView(mYouFinalScoreLabel, 700, delay, mYou.getScore(), '\0', false);
                    countUpTextView(mOpponentFinalScoreLabel, 700, delay, mOpponent.getScore(), '\0', true);
                } else {
                    countUpTextView(mYouFinalScoreLabel, 0, delay, mYou.getScore(), '\0', false);
                    countUpTextView(mOpponentFinalScoreLabel, 0, delay, mOpponent.getScore(), '\0', true);
                }
            }
        }
    };
}
