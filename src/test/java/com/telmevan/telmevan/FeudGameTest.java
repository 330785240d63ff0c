/*
 * Tests the Feud mode at two levels: FeudActivity is driven under Robolectric against a local
 * ApiServer, and FeudGame is called directly. setUp starts a fresh server, stores its URL so the
 * app's requests reach it, marks the tutorial as seen, and loads each term's ranked suggestions
 * from feud_terms.json. UI tests follow a fixed order of calls: start waits for the game layout,
 * typeTerm runs the clock until the term has been typed into the input, and guess or beatRound
 * then submit queries on top of that term. Model tests build a FeudGame from copies of one
 * four-suggestion term and call nextRound before any guess.
 */
package com.telmevan.telmevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.jinatonic.confetti.ConfettiView;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.telmevan.telmevan.api.ApiServer;
import com.telmevan.telmevan.model.FeudGame;
import com.telmevan.telmevan.model.Suggestion;
import com.telmevan.telmevan.model.Term;
import com.telmevan.telmevan.ui.FeudActivity;
import com.telmevan.telmevan.ui.MainActivity;
import com.telmevan.telmevan.ui.QuizApplication;
import com.telmevan.telmevan.ui.SearchInput;
import com.telmevan.telmevan.utils.PrefUtils;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FeudGameTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    // Each term's suggestions in ranked order
    private final Map<String, JSONArray> mSuggestions = new HashMap<>();
    private ApiServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = new ApiServer();
        // The URL must be stored before any activity is built, or the app would not send its
        // requests to this server.
        PrefUtils.setApiUrl(mContext, mServer.start());
        // The tutorial's showcase steps keep the input disabled, so most tests skip them;
        // tutorialShowsOnTheFirstGameOnly clears this flag again.
        PrefUtils.setFeudTutorialShown(mContext, true);
        // Suggestions are keyed by termText so a test can look them up from the term the input
        // shows after typing.
        JSONArray terms = TestSupport.dataTerms("feud_terms.json");
        for (int i = 0; i < terms.length(); i++)
            mSuggestions.put(terms.getJSONObject(i).getString("termText"), terms.getJSONObject(i).getJSONArray("suggestions"));
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private FeudActivity start(Intent intent) {
        FeudActivity feud = Robolectric.buildActivity(FeudActivity.class, intent).setup().get();
        // setup() returns before the round data is shown, so callers get the activity only once
        // layoutGame is visible.
        TestSupport.waitUntil(() -> feud.findViewById(R.id.layoutGame).getVisibility() == View.VISIBLE);
        return feud;
    }

    private FeudActivity start(int categoryId) {
        // Only category 1 is started this way, and tests expect its first term to be "why is my".
        return start(new Intent(mContext, FeudActivity.class).putExtra("gameType", "FEUD").putExtra("categoryId", categoryId));
    }

    /** Runs the clock until the term is typed in and returns the term. */
    private static String typeTerm(Activity feud) {
        SearchInput input = feud.findViewById(R.id.searchInput);
        // At most 40 half-second steps (20 s of clock); the input stays disabled while the term is
        // typed in, so the loop stops as soon as it is enabled.
        for (int i = 0; i < 40 && !input.isEnabled(); i++) TestSupport.advance(500);
        // Surrounding whitespace is trimmed so the result can be used as a key into mSuggestions.
        return input.getText().toString().trim();
    }

    /** Types the rest of the query and submits it from the keyboard. */
    private static void guess(Activity feud, String rest) {
        SearchInput input = feud.findViewById(R.id.searchInput);
        // append keeps the term already in the box, so callers pass only the rest of the query.
        input.append(rest);
        // Submits through the keyboard's Go action, whereas beatRound presses btnSubmit.
        input.onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    private static String text(Activity feud, int id) {
        return ((TextView) feud.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Finds the top suggestions until the round is beaten, then strikes out. */
    private void beatRound(FeudActivity feud) throws Exception {
        JSONArray suggestions = mSuggestions.get(typeTerm(feud));
        // lblScore reads "score / target", for example "60 / 100", so index 1 is the score needed
        // to win.
        int toBeat = Integer.parseInt(text(feud, R.id.lblScore).split(" / ")[1]);
        // Submits suggestions in rank order until the score is strictly above the target; if rank
        // 1 gives 60 against 100, the loop goes on to rank 2.
        for (int rank = 0, score = 0; score <= toBeat; rank++) {
            ((SearchInput) feud.findViewById(R.id.searchInput)).setText(suggestions.getJSONObject(rank).getString("suggestionText"));
            feud.findViewById(R.id.btnSubmit).performClick();
            score = Integer.parseInt(text(feud, R.id.lblScore).split(" / ")[0]);
        }
        // Three misses give three strikes, which end the round, as
        // roundEndsWhenAllFoundAtTheThirdStrikeOrOnTimeOut shows for the model.
        for (int i = 0; i < 3; i++) guess(feud, "zzz");
    }

    private static ShowcaseView showcase(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Returns the first ShowcaseView under the content view that is currently showing, or null
        // when none is.
        for (int i = 0; i < content.getChildCount(); i++)
            if (content.getChildAt(i) instanceof ShowcaseView && ((ShowcaseView) content.getChildAt(i)).isShowing())
                return (ShowcaseView) content.getChildAt(i);
        return null;
    }

    @Test
    public void categoryFromTheSheetStartsAGameOnItsTerms() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drops the sign-in screen the home screen starts by itself
        while (shadowOf(main).getNextStartedActivity() != null) ;
        main.findViewById(R.id.btnPlayFeud).performClick();
        // The bottom sheet is shown asynchronously, so the clock must move before it can be found
        // by tag.
        TestSupport.advance(100);
        DialogFragment sheet = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ActionBottomDialog");
        sheet.getView().findViewById(R.id.buttonCategory3).performClick();

        // The FeudActivity is built from the intent that MainActivity started, so it carries the
        // extras that the sheet's third category sets.
        FeudActivity feud = start(shadowOf(main).getNextStartedActivity());
        assertEquals("Culture", feud.getSupportActionBar().getTitle().toString());
        assertEquals("Round 1 of 5", text(feud, R.id.lblRound));
        assertEquals("the lord of the", typeTerm(feud));
    }

    @Test
    public void roundShowsScoreStrikesAndRemaining() {
        FeudActivity feud = start(1);
        assertEquals("why is my", typeTerm(feud));
        // Mixed case and a trailing space still match the top suggestion, which earns 60 of the
        // 100 needed.
        guess(feud, "Cat Sneezing ");
        assertEquals("60 / 100", text(feud, R.id.lblScore));
        assertEquals("5 left", text(feud, R.id.lblRemaining));
        assertEquals("why is my cat sneezing", text(((ViewGroup) feud.findViewById(R.id.layoutSuggestions)).getChildAt(0), R.id.lblSuggestion));
        // Of the two submissions that follow, only one counts as a strike, and the miss changes
        // neither the score nor the remaining count.
        guess(feud, "spaceship");
        guess(feud, " ");
        assertEquals("Strikes: 1/3", text(feud, R.id.lblStrikes));
        assertEquals("5 left", text(feud, R.id.lblRemaining));
        assertEquals("60 / 100", text(feud, R.id.lblScore));
    }

    @Test
    public void beatingTheScoreAdvancesAndFallingShortEndsTheGame() throws Exception {
        FeudActivity feud = start(1);
        beatRound(feud);
        ViewGroup main = feud.findViewById(R.id.layout_main);
        // A round win adds a ConfettiView as the last child of layout_main.
        assertTrue(main.getChildAt(main.getChildCount() - 1) instanceof ConfettiView);
        // The next round starts after a 3 s pause.
        TestSupport.advance(3000);
        assertEquals("Round 2 of 5", text(feud, R.id.lblRound));

        // Time runs out with one find that falls short
        typeTerm(feud);
        guess(feud, "find my ip address");
        // Moves the clock 63 s so the round's time runs out while the single find is still below
        // the target.
        TestSupport.advance(60000 + 3000);
        assertEquals(View.VISIBLE, feud.findViewById(R.id.layoutResult).getVisibility());
        assertEquals("Game over", text(feud, R.id.lblResult));
        assertEquals("Rounds completed: 1", text(feud, R.id.lblRoundsCompleted));
        // The total includes points from the lost round as well as from the won one.
        assertEquals("Total score: 120", text(feud, R.id.lblTotalScore));

        feud.findViewById(R.id.btnPlayAgain).performClick();
        // Play again finishes this activity and starts a new one with the same category.
        assertTrue(feud.isFinishing());
        assertEquals(1, shadowOf(feud).getNextStartedActivity().getIntExtra("categoryId", 0));
    }

    @Test
    public void allRoundsBeatenWinsAndAddsToTheRoundsLeaderboard() throws Exception {
        GoogleSignIn.getClient(mContext, null);
        GoogleSignIn.getSignedInAccountFromIntent(new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_NAME, "Alex Player"));
        // Seeds the rounds-completed leaderboard with 3 for a signed-in player before the game
        // starts.
        LeaderboardsClient leaderboards = Games.getLeaderboardsClient(mContext, GoogleSignIn.getLastSignedInAccount(mContext));
        String leaderboard = mContext.getString(R.string.leaderboard_rounds_completed);
        leaderboards.submitScore(leaderboard, 3);

        FeudActivity feud = start(1);
        for (int round = 0; round < 5; round++) {
            beatRound(feud);
            // The 3 s pause after each win lets the next round, or after the fifth win the result
            // screen, appear.
            TestSupport.advance(3000);
        }
        assertEquals("All rounds beaten!", text(feud, R.id.lblResult));
        assertEquals("Rounds completed: 5", text(feud, R.id.lblRoundsCompleted));
        // 8 is the seeded 3 plus the 5 rounds won here, so both the app's count and the
        // leaderboard build on the earlier score.
        assertEquals(8, ((QuizApplication) feud.getApplication()).getPlayRoundsCompletedCount());
        assertEquals(8, leaderboards.loadCurrentPlayerLeaderboardScore(leaderboard, LeaderboardVariant.TIME_SPAN_ALL_TIME,
                LeaderboardVariant.COLLECTION_PUBLIC).getResult().get().getRawScore());
    }

    @Test
    public void typingAgainCancelsAPendingErase() {
        // A standalone SearchInput tests the typing animation without an activity.
        SearchInput input = new SearchInput(mContext);
        // The erase colours the box's outline
        input.setBackground(new GradientDrawable());
        input.setCharacterDelay(10);
        // The first call passes true and the second false; the test expects the later call to drop
        // the erase queued by the first, so "hello" is still there 3 s later.
        input.animateText("abc", true);
        TestSupport.advance(100);
        input.animateText("hello", false);
        TestSupport.advance(3000);
        assertEquals("hello", input.getText().toString());
    }

    @Test
    public void tutorialShowsOnTheFirstGameOnly() {
        PrefUtils.setFeudTutorialShown(mContext, false);
        FeudActivity feud = start(1);
        typeTerm(feud);
        SearchInput input = feud.findViewById(R.id.searchInput);
        // Each of the two tutorial steps appears after a second; the input stays disabled until it
        // is closed, and showcase returns null, failing the click, if a step is missing.
        for (int step = 0; step < 2; step++) {
            TestSupport.advance(1000);
            assertFalse(input.isEnabled());
            showcase(feud).findViewById(com.github.amlcurran.showcaseview.R.id.showcase_button).performClick();
        }
        // The countdown starts once the last step is closed
        assertTrue(input.isEnabled());
        assertTrue(PrefUtils.getFeudTutorialShown(mContext));
        // Three strikes end this first game before a second one is started.
        for (int i = 0; i < 3; i++) guess(feud, "zzz");

        FeudActivity second = start(1);
        assertEquals("why is my", typeTerm(second));
        assertTrue(((SearchInput) second.findViewById(R.id.searchInput)).isEnabled());
        // With the flag now set, the second game shows no showcase and enables the input as soon
        // as the term is typed.
        assertNull(showcase(second));
    }

    private static Term term() {
        String[] texts = {"why is my cat sneezing", "why is my poop green", "why is my eye twitching", "why is my phone hot"};
        Suggestion[] suggestions = new Suggestion[texts.length];
        // Suggestions get ranks 1 to 4 in list order, so "why is my cat sneezing" is rank 1.
        for (int i = 0; i < texts.length; i++) suggestions[i] = new Suggestion(texts[i], i + 1);
        return new Term(1, "why is my", 50, 0, suggestions);
    }

    private static FeudGame game(int terms) {
        Term[] array = new Term[terms];
        for (int i = 0; i < terms; i++) array[i] = term();
        FeudGame game = new FeudGame(array);
        // nextRound must be called before guess; game(n) plays n rounds of the same term.
        game.nextRound();
        return game;
    }

    @Test
    public void guessMatchesAnUnrevealedSuggestionIgnoringCaseAndSpaces() {
        FeudGame game = game(1);
        // A full query in mixed case with extra spaces and a bare remainder such as "poop green"
        // both match, returning the suggestion's index.
        assertEquals(0, game.guess("  WHY is my Cat Sneezing "));
        assertEquals(1, game.guess("poop green"));
        // A query that is only the term, or is empty, returns GUESS_EMPTY and costs no strike.
        assertEquals(FeudGame.GUESS_EMPTY, game.guess("why is my "));
        assertEquals(FeudGame.GUESS_EMPTY, game.guess(""));
        assertEquals(0, game.getRound().getStrikes());
        // Repeating a suggestion already found is a strike, and so is a partial query.
        assertEquals(FeudGame.GUESS_STRIKE, game.guess("why is my cat sneezing"));
        assertEquals(FeudGame.GUESS_STRIKE, game.guess("why is my cat"));
        assertEquals(2, game.getRound().getStrikes());
        assertEquals(2, game.getRound().getCorrectCount());
        assertEquals(2, game.getRound().getRemainingCount());
    }

    @Test
    public void pointsFollowTheRank() {
        // Points drop as the rank rises: rank 1 of 4 is worth 40 and rank 4 of 4 is worth 10.
        assertEquals(40, FeudGame.getPoints(1, 4));
        assertEquals(10, FeudGame.getPoints(4, 4));
        FeudGame game = game(1);
        game.guess("eye twitching");
        game.guess("phone hot");
        // Rank 3 ("eye twitching") gives 20 and rank 4 ("phone hot") gives 10, so the round scores
        // 30.
        assertEquals(30, game.getRound().getScore());
    }

    @Test
    public void roundEndsWhenAllFoundAtTheThirdStrikeOrOnTimeOut() {
        FeudGame found = game(2);
        for (String rest : new String[]{"cat sneezing", "poop green", "eye twitching"}) found.guess(rest);
        // Three of four found leaves the round open; the fourth find ends it, but a second round
        // remains.
        assertFalse(found.isRoundOver());
        found.guess("phone hot");
        assertTrue(found.isRoundOver());
        assertFalse(found.isOver());
        assertEquals(2, found.nextRound().getRound());

        FeudGame struck = game(2);
        struck.guess("a");
        struck.guess("b");
        assertFalse(struck.isRoundOver());
        struck.guess("c");
        assertTrue(struck.isRoundOver());
        // The third strike ends both the round and the whole game, with no round completed.
        assertTrue(struck.isOver());
        assertEquals(0, struck.getRoundsCompleted());

        FeudGame timedOut = game(1);
        timedOut.guess("cat sneezing");
        timedOut.setTimeLeft(0);
        // A time left of zero ends the round and the game, but the rank-1 find's 40 points still
        // count in the total.
        assertTrue(timedOut.isRoundOver());
        assertTrue(timedOut.isOver());
        assertEquals(0, timedOut.getRoundsCompleted());
        assertEquals(40, timedOut.getTotalScore());
    }
}
