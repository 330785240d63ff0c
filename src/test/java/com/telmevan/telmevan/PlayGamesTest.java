/*
 * Tests sign-in and the Play Games features under Robolectric: drawer items, the leaderboard and
 * achievement screens, how cancelled sign-ins are counted, the summary screen's achievement and
 * personal-best reports, and the win count. The answer helper does the host's part: it takes the
 * GOOGLE_SIGN_IN request the activity started and returns an account intent, or a cancel when
 * given null. Unlocks, steps and leaderboard scores are read and seeded through the "play_games"
 * preferences, where a score list is a comma-separated run of "time:score" entries. A local
 * ApiServer is started per test and its URL stored before any activity is built.
 */
package com.telmevan.telmevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.material.navigation.NavigationView;
import com.telmevan.telmevan.api.ApiServer;
import com.telmevan.telmevan.ui.GameActivity;
import com.telmevan.telmevan.ui.MainActivity;
import com.telmevan.telmevan.ui.QuizApplication;
import com.telmevan.telmevan.ui.SummaryActivity;
import com.telmevan.telmevan.utils.PrefUtils;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {
    /**
     * Prefix of the intent actions that open the achievement and leaderboard screens.
     */
    private static final String GAMES = "com.google.android.gms.games.";
    private final ApiServer mServer = new ApiServer();
    /**
     * Cast to QuizApplication because tests read and set its play win count.
     */
    private final QuizApplication mApp = (QuizApplication) RuntimeEnvironment.getApplication();
    // The Play Games stand-ins keep unlocks, steps and scores here (see Games in stubs).
    private final SharedPreferences mGames = mApp.getSharedPreferences("play_games", 0);

    @Before
    public void setUp() throws Exception {
        PrefUtils.setApiUrl(mApp, mServer.start());
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void resumeAsksSignInAndDrawerSignsIn() {
        MainActivity activity = start();
        // Resuming the home screen starts a sign-in request; answering null cancels it.
        answer(activity, null);
        drawerItem(activity, R.id.nav_sign_in);
        answer(activity, account());
        // After the drawer's sign-in succeeds, the header shows the account name and the signed-in
        // items.
        assertEquals("Alex", ((TextView) header(activity)).getText());
        assertDrawer(activity, true);
    }

    @Test
    public void drawerSignsOut() {
        MainActivity activity = signedIn();
        drawerItem(activity, R.id.nav_sign_out);
        assertDrawer(activity, false);
        // Signing out hides the header and shows the signed-out message.
        assertEquals(View.GONE, header(activity).getVisibility());
        assertNotNull(find(activity, "You have successfully signed out."));
    }

    @Test
    public void leaderboardsAndAchievementsAskSignInThenOpen() {
        MainActivity activity = start();
        answer(activity, null);
        // Pressing Leaderboards while signed out starts a sign-in request, which is then answered
        // with an account; Achievements then opens its screen directly.
        activity.findViewById(R.id.btnLeaderboards).performClick();
        answer(activity, account());
        activity.findViewById(R.id.btnAchievements).performClick();
        assertEquals(GAMES + "VIEW_ACHIEVEMENTS", next(activity).getAction());
        drawerItem(activity, R.id.nav_leaderboards);
        assertEquals(GAMES + "VIEW_LEADERBOARDS", next(activity).getAction());
    }

    @Test
    public void cancelsCountToAutoSignInLimitOtherErrorsShowDialog() {
        // Two cancels are stored beforehand, so the cancel answered on resume makes three.
        PrefUtils.incrementSignInCancelledCount(mApp);
        PrefUtils.incrementSignInCancelledCount(mApp);
        MainActivity activity = start();
        answer(activity, null);
        assertEquals(3, PrefUtils.getSignInCancelledCount(mApp));
        // At three cancels a new home screen no longer starts sign-in by itself.
        assertNull(shadowOf(start()).getNextStartedActivity());
        drawerItem(activity, R.id.nav_sign_in);
        // A network error is not a cancel: it shows the general error dialog and leaves the count
        // at 3.
        answer(activity, new Intent().putExtra(GoogleSignIn.EXTRA_STATUS_CODE, CommonStatusCodes.NETWORK_ERROR));
        assertEquals(mApp.getString(R.string.signin_other_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(3, PrefUtils.getSignInCancelledCount(mApp));
    }

    @Test
    public void summaryReportsAchievementsAndPersonalBest() {
        signedIn();
        // A NORMAL game with 7 of 7 correct adds 7 steps to the 500-correct achievement, unlocks
        // the perfect-game one and, with no stored scores, is a new personal best.
        SummaryActivity summary = summary(new Intent().putExtra("gameType", "NORMAL").putExtra("termCount", 7)
                .putExtra("correctCount", 7).putExtra("score", 85));
        assertEquals(7, mGames.getInt("steps:" + mApp.getString(R.string.achievement_correct_500_suggestions), 0));
        assertTrue(mGames.getBoolean("unlocked:" + mApp.getString(R.string.achievement_perfect_game), false));
        assertNotNull(find(summary, "New Personal Best!"));
        find(summary, "VIEW").performClick();
        Intent view = next(summary);
        // Concatenating the id and the timeSpan extra checks both in one assertion: the quiz
        // high-score leaderboard with timeSpan 2.
        assertEquals(mApp.getString(R.string.leaderboard_highscore_quiz) + 2, view.getStringExtra("leaderboardId") + view.getIntExtra("timeSpan", -1));
        summary.findViewById(R.id.btnAchievements).performClick();
        assertEquals(GAMES + "VIEW_ACHIEVEMENTS", next(summary).getAction());
    }

    @Test
    public void personalBestByTimeSpan() {
        signedIn();
        long now = System.currentTimeMillis(), day = 86400000L;
        // A survival run of 10 correct meets these stored lists: a 20 older than a week gives a
        // weekly best; adding a 15 from two days ago leaves only a daily best; a 12 from a second
        // ago beats it outright, so no "Personal Best" text appears.
        String[] kept = {(now - 8 * day) + ":20", (now - 8 * day) + ":20," + (now - 2 * day) + ":15", (now - 1000) + ":12"};
        String[] message = {"Weekly Personal Best!", "Daily Personal Best!", "Personal Best"};
        for (int i = 0; i < kept.length; i++) {
            setScores(R.string.leaderboard_survival, kept[i]);
            SummaryActivity summary = summary(new Intent().putExtra("gameType", "SURVIVAL").putExtra("correctCount", 10));
            // For the third case, find returns null because no view contains "Personal Best" at
            // all.
            assertEquals(i < 2, find(summary, message[i]) != null);
        }
    }

    @Test
    public void winsCountKnownOrLoaded() {
        // No avatar is ever picked: the signed-in player's icon path stores the default
        MainActivity activity = signedIn();
        assertNotNull(((ImageView) nav(activity).getHeaderView(0).findViewById(R.id.drawer_avatar)).getDrawable());
        assertEquals(R.drawable.avatar_m1, PrefUtils.getAvatarResourceId(mApp));
        // Four stored wins; building GameActivity loads that count into the application.
        setScores(R.string.leaderboard_wins, System.currentTimeMillis() + ":4");
        Robolectric.buildActivity(GameActivity.class, new Intent().putExtra("gameType", "NORMAL")).setup();
        assertEquals(4, mApp.getPlayWinCount());
        // A MULTI result with a score and no opponent score is shown as a WIN and raises the count
        // to 5.
        Intent win = new Intent().putExtra("gameType", "MULTI").putExtra("correctCountYou", 5).putExtra("scoreYou", 60)
                .putExtra("opponentAvatarResourceId", R.drawable.avatar_m1);
        SummaryActivity summary = summary(win);
        assertEquals("WIN", ((TextView) summary.findViewById(R.id.lblResultYou)).getText().toString());
        for (int id : new int[] {R.id.avatar_image_you, R.id.avatar_image_opponent}) {
            assertNotNull(((ImageView) summary.findViewById(id)).getDrawable());
        }
        assertEquals(5, mApp.getPlayWinCount());
        // With the count set to -1, the next summary takes it from the stored wins (5) before
        // adding this win, storing 6 and submitting it to the wins leaderboard.
        mApp.setPlayWinCount(-1);
        summary(win);
        assertEquals(6, mApp.getPlayWinCount());
        assertTrue(mGames.getString("scores:" + mApp.getString(R.string.leaderboard_wins), "").endsWith(":6"));
    }

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private MainActivity signedIn() {
        MainActivity activity = start();
        answer(activity, account());
        return activity;
    }

    private static Intent account() {
        return new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_NAME, "Alex");
    }

    /** The host's part: hands the sign-in screen's result back to the activity that asked. */
    private static void answer(Activity activity, Intent result) {
        Intent request = shadowOf(activity).getNextStartedActivity();
        // Fails unless the next started activity is the sign-in request; the result code is
        // RESULT_CANCELED for null and RESULT_OK otherwise.
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", request.getAction());
        shadowOf(activity).receiveResult(request, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
        // Moves the clock so the activity's callbacks for the result run before the caller
        // asserts.
        TestSupport.advance(100);
    }

    /** Picks a drawer item; the drawer closes without animation, which Robolectric does not run. */
    private static void drawerItem(Activity activity, int id) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        nav(activity).getMenu().performIdentifierAction(id, 0);
        drawer.closeDrawer(GravityCompat.START, false);
        TestSupport.advance(100);
    }

    private static View header(Activity activity) {
        return nav(activity).getHeaderView(0).findViewById(R.id.headerText);
    }

    private static NavigationView nav(Activity activity) {
        return activity.findViewById(R.id.nvView);
    }

    private static void assertDrawer(Activity activity, boolean signedIn) {
        int[] items = {R.id.nav_sign_in, R.id.nav_sign_out, R.id.nav_leaderboards, R.id.nav_achievements};
        for (int i = 0; i < items.length; i++) {
            // Only index 0, sign in, is visible when signed out; every later item is visible only
            // when signed in.
            assertEquals(signedIn == (i > 0), nav(activity).getMenu().findItem(items[i]).isVisible());
        }
    }

    private static SummaryActivity summary(Intent extras) {
        SummaryActivity summary = Robolectric.buildActivity(SummaryActivity.class, extras).setup().get();
        // Five seconds lets the summary's animations and score reports finish before the caller
        // checks them.
        TestSupport.advance(5000);
        return summary;
    }

    private static Intent next(Activity activity) {
        TestSupport.advance(100);
        return shadowOf(activity).getNextStartedActivity();
    }

    private void setScores(int leaderboard, String scores) {
        // commit writes at once, so the next activity built reads the seeded scores.
        mGames.edit().putString("scores:" + mApp.getString(leaderboard), scores).commit();
    }

    private static View find(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        // findViewsWithText matches views whose text contains the string, ignoring case; the first
        // match or null is returned.
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        return views.isEmpty() ? null : views.get(0);
    }
}
