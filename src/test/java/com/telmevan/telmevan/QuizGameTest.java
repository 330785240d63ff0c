/*
 * Tests the quiz mode under Robolectric against a local ApiServer: the path from the home sheet
 * through the avatar gate, NORMAL, SURVIVAL and MULTI games, the extras GameActivity hands to
 * SummaryActivity, the summary's actions and rematch, and failure of the terms fetch. setUp pauses
 * the Choreographer and maps each term in quiz_terms.json to its first, ranked suggestion, which
 * the suggestion helper uses to pick a right or wrong button. Since frames are paused, helpers
 * move the clock in small steps so that posted work runs in order. The last tests check the time
 * bonus, Opponent's answer picks and difficulties, and GameType parsing without any activity.
 */
package com.telmevan.telmevan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.telmevan.telmevan.api.ApiServer;
import com.telmevan.telmevan.model.Constants;
import com.telmevan.telmevan.model.GameType;
import com.telmevan.telmevan.model.Opponent;
import com.telmevan.telmevan.model.Opponent.Difficulty;
import com.telmevan.telmevan.ui.GameActivity;
import com.telmevan.telmevan.ui.MainActivity;
import com.telmevan.telmevan.ui.SummaryActivity;
import com.telmevan.telmevan.utils.PrefUtils;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class QuizGameTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Term text to its right answer, used to tell right from wrong buttons.
     */
    private final Map<String, String> mAnswers = new HashMap<>();
    private ApiServer mServer;

    @Before
    public void setUp() throws Exception {
        // Frames would otherwise move the clock themselves (the 15 s bar)
        ShadowChoreographer.setPaused(true);
        mServer = new ApiServer();
        PrefUtils.setApiUrl(mContext, mServer.start());
        // Each term's ranked suggestion (listed first)
        JSONArray terms = TestSupport.dataTerms("quiz_terms.json");
        for (int i = 0; i < terms.length(); i++) {
            mAnswers.put(terms.getJSONObject(i).getString("termText"),
                    terms.getJSONObject(i).getJSONArray("suggestions").getJSONObject(0).getString("suggestionText"));
        }
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private MainActivity playQuiz() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnPlayQuiz).performClick();
        TestSupport.advance(100);
        return main;
    }

    private Intent fromSheet(MainActivity main, int buttonId) {
        DialogFragment sheet = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ActionBottomDialog");
        sheet.getView().findViewById(buttonId).performClick();
        // Fails unless the sheet's button launched GameActivity.
        return started(main, GameActivity.class);
    }

    private static Intent started(Activity activity, Class<?> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private Intent fromHome(int buttonId) {
        // An avatar is set first; without one the avatar dialog comes before the quiz sheet.
        PrefUtils.setAvatar(mContext, "avatar_m1");
        return fromSheet(playQuiz(), buttonId);
    }

    private Intent gameIntent(GameType gameType) {
        return new Intent(mContext, GameActivity.class).putExtra("gameType", gameType.name());
    }

    private GameActivity start(Intent intent) {
        PrefUtils.setAvatar(mContext, "avatar_m1");
        GameActivity game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
        // lblGameMessage is hidden once the terms have loaded and play can begin.
        await(() -> game.findViewById(R.id.lblGameMessage).getVisibility() == View.GONE);
        return game;
    }

    /** Waits for the server; pending frames need the clock to move. */
    private static void await(BooleanSupplier condition) {
        TestSupport.waitUntil(() -> {
            // Each poll moves the clock 16 ms, about one frame, so frame-bound work keeps running
            // while waiting.
            TestSupport.advance(16);
            return condition.getAsBoolean();
        });
    }

    /** Moves the clock in steps, so work posted behind a frame runs in time. */
    private static void run(long millis) {
        // run(3000) moves the clock in 30 steps of 100 ms.
        for (long t = 0; t < millis; t += 100) TestSupport.advance(100);
    }

    /** Waits for the term to be typed; returns a right or a wrong suggestion. */
    private TextView suggestion(Activity game, boolean right) {
        TextView[] views = {game.findViewById(R.id.suggestion1), game.findViewById(R.id.suggestion2), game.findViewById(R.id.suggestion3)};
        // Waits up to 50 steps of 100 ms for the buttons to appear after the term is typed.
        for (int i = 0; i < 50 && views[0].getVisibility() != View.VISIBLE; i++) TestSupport.advance(100);
        String answer = mAnswers.get(text(game, R.id.lblTerm));
        for (TextView view : views) {
            // For right, returns the button whose text equals the answer; for wrong, the first
            // that does not; with no such button it fails with an AssertionError.
            if (view.getText().toString().equals(answer) == right) return view;
        }
        throw new AssertionError();
    }

    /** Runs the clock until the next term or the end. */
    private void next(Activity game) {
        View view = game.findViewById(R.id.suggestion1);
        // Up to 30 s of clock; stops once the activity is finishing or suggestion1 is hidden for
        // the next term.
        for (int i = 0; i < 300 && !game.isFinishing() && view.getVisibility() == View.VISIBLE; i++) TestSupport.advance(100);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Bundle summaryOf(Activity game, String... keys) {
        assertTrue(game.isFinishing());
        Bundle extras = started(game, SummaryActivity.class).getExtras();
        // The key set must match exactly, so any added or missing extra fails the test.
        assertEquals(Set.of(keys), extras.keySet());
        return extras;
    }

    private Intent play(Intent intent, int terms, boolean right) {
        GameActivity game = start(intent);
        for (int i = 0; i < terms; i++) {
            suggestion(game, right).performClick();
            next(game);
        }
        return started(game, SummaryActivity.class);
    }

    private static final String[] MULTI_KEYS = {"gameType", "termCount", "correctCountYou", "wrongCountYou", "scoreYou",
            "correctCountOpponent", "wrongCountOpponent", "scoreOpponent", "nameYou", "opponentName",
            "opponentAvatarResourceId", "opponentDifficulty"};

    @Test
    public void avatarGateComesBeforeTheQuizSheet() {
        MainActivity main = playQuiz();
        // With no avatar set, the quiz button shows the avatar dialog under the tag "dialog";
        // setting an avatar and dismissing it opens the sheet.
        DialogFragment avatars = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        PrefUtils.setAvatar(main, "avatar_f2");
        avatars.dismiss();
        TestSupport.advance(100);
        assertEquals("NORMAL", fromSheet(main, R.id.buttonCategory1).getStringExtra("gameType"));
    }

    @Test
    public void normalGameCountsRightWrongAndTimeOut() {
        GameActivity game = start(fromHome(R.id.buttonCategory1));
        for (int i = 0; i < 4; i++) {
            suggestion(game, true).performClick();
            next(game);
        }
        // Waits for the fifth term, then lets 3 s pass before answering right.
        TextView late = suggestion(game, true);
        run(3000);
        late.performClick();
        next(game);
        suggestion(game, false).performClick();
        next(game);
        // The seventh term gets no click and times out, which counts as the second wrong answer
        // beside the wrong pick.
        suggestion(game, true);
        next(game);

        Bundle extras = summaryOf(game, "gameType", "termCount", "correctCount", "wrongCount", "score");
        // Seven terms are played here, matching Constants.TERM_COUNT.
        assertEquals(Constants.TERM_COUNT, extras.getInt("termCount"));
        assertEquals(5, extras.getInt("correctCount"));
        assertEquals(2, extras.getInt("wrongCount"));
        // Four at once (10 + 5) and one after 3 s (10 + 4)
        assertEquals(4 * 15 + 14, extras.getInt("score"));
    }

    @Test
    public void survivalEndsOnTheFirstWrongAnswer() {
        // The third category starts a survival game; two right answers and then a wrong one end it
        // at the third term.
        GameActivity game = start(fromHome(R.id.buttonCategory3));
        for (int i = 0; i < 3; i++) {
            suggestion(game, i < 2).performClick();
            next(game);
        }
        Bundle extras = summaryOf(game, "gameType", "termCount", "correctCount");
        assertEquals(3, extras.getInt("termCount"));
        assertEquals(2, extras.getInt("correctCount"));
    }

    @Test
    public void multiGameFillsBothColumnsAndMovesTheRank() {
        GameActivity game = start(fromHome(R.id.buttonCategory2));
        for (int i = 0; i < Constants.TERM_COUNT; i++) {
            suggestion(game, true).performClick();
            next(game);
        }
        Bundle extras = summaryOf(game, MULTI_KEYS);
        assertEquals(Constants.TERM_COUNT, extras.getInt("correctCountYou"));
        // All right at once scores 105, so every term earned the full bonus.
        assertEquals(105, extras.getInt("scoreYou"));
        assertEquals(Constants.TERM_COUNT, extras.getInt("correctCountOpponent") + extras.getInt("wrongCountOpponent"));
        assertEquals("You", extras.getString("nameYou"));
        // The skill rank moves by the sign of the score difference: up 1 on a win, down 1 on a
        // loss, unchanged on a tie.
        int move = Integer.signum(extras.getInt("scoreYou") - extras.getInt("scoreOpponent"));
        assertEquals(Constants.DEFAULT_SKILL_RANK + move, PrefUtils.getSkillRank(mContext));
    }

    @Test
    public void summaryLabelsSkipsAndPlaysAgain() {
        Intent intent = play(gameIntent(GameType.NORMAL), Constants.TERM_COUNT, true);
        SummaryActivity summary = Robolectric.buildActivity(SummaryActivity.class, intent).setup().get();
        assertEquals("NORMAL", text(summary, R.id.gameTypeLabel));

        run(600);
        // Skip jumps past the score count-up so the final score and the actions show at once.
        shadowOf(summary).clickMenuItem(R.id.action_skip);
        // The count-up appends a '\0' symbol, which trim() drops
        assertEquals("105", text(summary, R.id.finalScore).trim());
        assertEquals(View.VISIBLE, summary.findViewById(R.id.layoutSummaryActions).getVisibility());
        assertEquals(105, PrefUtils.getHighScoreQuiz(mContext));

        // The secondary button plays again with the same game type and finishes the summary.
        summary.findViewById(R.id.btnSecondary).performClick();
        assertEquals("NORMAL", started(summary, GameActivity.class).getStringExtra("gameType"));
        assertTrue(summary.isFinishing());
    }

    @Test
    public void rematchIsAcceptedOrRejected() {
        Intent intent = play(gameIntent(GameType.MULTI), Constants.TERM_COUNT, true);
        boolean accepted = false, rejected = false;
        // A rematch may be accepted or rejected, so up to 40 summaries are tried until both
        // outcomes have been seen.
        for (int i = 0; i < 40 && !(accepted && rejected); i++) {
            SummaryActivity summary = Robolectric.buildActivity(SummaryActivity.class, intent).setup().get();
            run(4000);
            View rematch = summary.findViewById(R.id.btnSecondary);
            rematch.performClick();
            // Eight seconds lets the opponent's reply arrive before the started activity is
            // checked.
            run(8000);
            Intent next = shadowOf(summary).getNextStartedActivity();
            // No new activity means the rematch was rejected: a dialog says so and the button is
            // disabled.
            if (next == null) {
                rejected = true;
                DialogFragment dialog = (DialogFragment) summary.getSupportFragmentManager().findFragmentByTag("dialog");
                assertEquals("Rematch rejected.", ((TextView) dialog.getDialog().findViewById(R.id.lblMessage)).getText().toString());
                assertFalse(rematch.isEnabled());
            } else if (!accepted) {
                accepted = true;
                assertTrue(summary.isFinishing());
                // The rematch keeps the opponent and plays 10 terms
                Bundle extras = play(next, 10, true).getExtras();
                assertEquals(10, extras.getInt("termCount"));
                assertEquals(intent.getStringExtra("opponentName"), extras.getString("opponentName"));
                assertEquals(intent.getIntExtra("opponentDifficulty", -1), extras.getInt("opponentDifficulty"));
            }
        }
        assertTrue(accepted && rejected);
    }

    @Test
    public void termsFetchRegistersAnUnknownDeviceAndShowsFailures() throws Exception {
        // The server never issued this pair, so fetching terms registers again and stores a new
        // id.
        PrefUtils.setDeviceId(42, mContext);
        PrefUtils.setToken("unknown", mContext);
        start(gameIntent(GameType.NORMAL));
        assertNotEquals(42, PrefUtils.getDeviceId(mContext));

        ApiServer gone = new ApiServer();
        PrefUtils.setApiUrl(mContext, gone.start());
        // Starting and stopping a server gives a URL where nothing listens, so the terms fetch
        // fails.
        gone.stop();
        GameActivity game = Robolectric.buildActivity(GameActivity.class, gameIntent(GameType.NORMAL)).setup().get();
        await(() -> text(game, R.id.lblGameMessage).equals(mContext.getString(R.string.game_terms_error)));
        // The home action finishes the game after the error message.
        shadowOf(game).clickMenuItem(android.R.id.home);
        assertTrue(game.isFinishing());
    }

    @Test
    public void timeBonusFallsWithTheTimeLeft() {
        // The full TIME_PER_TERM gives MAX_TIME_BONUS, 12 gives 4 and 1 gives 0; seven terms of 10
        // + 5 give 105.
        assertEquals(Constants.MAX_TIME_BONUS, GameActivity.getTimeBonus(Constants.TIME_PER_TERM));
        assertEquals(4, GameActivity.getTimeBonus(12));
        assertEquals(0, GameActivity.getTimeBonus(1));
        assertEquals(105, Constants.TERM_COUNT * (Constants.SCORE_PER_TERM + GameActivity.getTimeBonus(Constants.TIME_PER_TERM)));
    }

    @Test
    public void opponentAnswersByItsDifficultyAndTheTerm() {
        Opponent weak = new Opponent("Ann Lee", Difficulty.DIFFICULTY_1);
        Opponent strong = new Opponent("Bob Ray", Difficulty.DIFFICULTY_6);
        int weakRight = 0, strongRight = 0;
        for (int i = 0; i < 1000; i++) {
            // 15 + (10 - 10 - 5) * 5 - 10 clamps to 5; 75 + 25 + 10 clamps to 95
            int weakPick = weak.getAnswerIndex(0, 10f, true);
            // The weak opponent's pick is always one of the three buttons, 0 to 2.
            assertTrue(weakPick <= 2);
            weakRight += weakPick == 0 ? 1 : 0;
            strongRight += strong.getAnswerIndex(2, 0f, false) == 2 ? 1 : 0;
            assertTrue(weak.getRandomTimeToAnswer() < Constants.TIME_PER_TERM);
        }
        // Over 1000 picks the weak opponent is right under 10% of the time and the strong one over
        // 88%, clear of the clamped 5% and 95%.
        assertTrue(weakRight < 100);
        assertTrue(strongRight > 880);

        Set<Difficulty> rank10 = EnumSet.noneOf(Difficulty.class), outside = EnumSet.noneOf(Difficulty.class);
        for (int i = 0; i < 200; i++) {
            // Rank 10 yields only difficulties 5 and 6; a rank above MAX_SKILL_RANK yields only 1
            // to 3.
            rank10.add(Opponent.randomDifficulty(10));
            outside.add(Opponent.randomDifficulty(Constants.MAX_SKILL_RANK + 1));
        }
        assertEquals(EnumSet.of(Difficulty.DIFFICULTY_5, Difficulty.DIFFICULTY_6), rank10);
        assertEquals(EnumSet.range(Difficulty.DIFFICULTY_1, Difficulty.DIFFICULTY_3), outside);
    }

    @Test
    public void gameTypeParsesExactNamesElseNormal() {
        assertEquals(GameType.MULTI, GameType.getGameTypeFromString("MULTI"));
        assertEquals(GameType.SURVIVAL, GameType.getGameTypeFromString("SURVIVAL"));
        // Parsing is case-sensitive, and an unknown name falls back to NORMAL.
        assertEquals(GameType.NORMAL, GameType.getGameTypeFromString("multi"));
    }
}
