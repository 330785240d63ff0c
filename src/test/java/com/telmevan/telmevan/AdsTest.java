/*
 * Robolectric tests that drive MainActivity, SummaryActivity and GameActivity against a local
 * ApiServer started for each test. They cover the ad card, the remove-ads button and its failing
 * purchase, the consent choices and their npa extra, the About screen and the right-answer sound.
 * setUp points the stored API URL at the server before any activity is built, and tearDown stops
 * it. The helpers launch MainActivity and wait for its drawer to show remove-ads, tap drawer
 * items, and search a window for text. Every activity shares one application object and one set of
 * preferences, so a flag or setting changed in one step carries into the activities built after
 * it.
 */
package com.telmevan.telmevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.material.navigation.NavigationView;
import com.telmevan.telmevan.api.ApiServer;
import com.telmevan.telmevan.model.Constants;
import com.telmevan.telmevan.ui.GameActivity;
import com.telmevan.telmevan.ui.MainActivity;
import com.telmevan.telmevan.ui.QuizApplication;
import com.telmevan.telmevan.ui.SummaryActivity;
import com.telmevan.telmevan.utils.PrefUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/** Ads, the remove-ads purchase, the consent form, About and sound. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Every activity built in a test shares this object, so calling setDisplayAds here changes
     * what those activities see.
     */
    private final QuizApplication mApp = (QuizApplication) RuntimeEnvironment.getApplication();
    private ApiServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = new ApiServer();
        // The address returned by start() is stored before any activity exists, so the app's
        // requests go to this server.
        PrefUtils.setApiUrl(mApp, mServer.start());
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** Starts MainActivity and waits for the billing check; the sign-in prompt stays unanswered. */
    private MainActivity launch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drops the intents queued during setup, so later getNextStartedActivity calls return only
        // what the test itself triggers.
        shadowOf(main).clearNextStartedActivities();
        // In MainActivity the remove-ads state is set in the inventory callback, right beside the
        // application's ads flag, so waiting for the item means that callback has run.
        TestSupport.waitUntil(() -> drawer(main).findItem(R.id.nav_remove_ads).isVisible());
        return main;
    }

    private static Menu drawer(Activity main) {
        return ((NavigationView) main.findViewById(R.id.nvView)).getMenu();
    }

    /** Taps a drawer item: opens the drawer, selects the item and lets the drawer close. */
    private static void tapDrawerItem(Activity main, int id) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Passing false opens and closes the drawer without animation, so its state changes at
        // once.
        drawer.openDrawer(GravityCompat.START, false);
        drawer(main).performIdentifierAction(id, 0);
        drawer.closeDrawer(GravityCompat.START, false);
        TestSupport.advance(500);
    }

    private static boolean shows(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches views whose text contains the string, ignoring case, so a part
        // such as "Version 1.0" is enough.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    private SummaryActivity summary() {
        // Extras describing a finished NORMAL game with 3 correct answers and 40 points.
        Intent intent = new Intent(mApp, SummaryActivity.class).putExtra("gameType", "NORMAL")
                .putExtra("correctCount", 3).putExtra("score", 40);
        SummaryActivity summary = Robolectric.buildActivity(SummaryActivity.class, intent).setup().get();
        TestSupport.advance(100);
        return summary;
    }

    @Test
    public void adCardShowsOnlyWhileAdsDisplay() {
        SummaryActivity withAds = summary();
        assertEquals(View.VISIBLE, withAds.findViewById(R.id.layout_ad).getVisibility());
        // Ads start on: the application flag is true until something turns it off.
        assertTrue(shows(withAds, "Test ad"));

        // Clearing the flag before the next SummaryActivity is built is enough to hide the card;
        // no purchase is involved.
        mApp.setDisplayAds(false);
        SummaryActivity paid = summary();
        assertEquals(View.GONE, paid.findViewById(R.id.layout_ad).getVisibility());
    }

    @Test
    public void unpaidOffersRemoveAdsFromSecondLaunchAndPurchaseEndsInMessage() {
        MainActivity first = launch();
        assertTrue(mApp.displayAds());
        // The first launch stores a launch count of 1, so the button stays INVISIBLE even though
        // ads display.
        assertEquals(View.INVISIBLE, first.findViewById(R.id.btnRemoveAds).getVisibility());

        // The same preferences now get a count of 2, so this launch shows the button.
        MainActivity second = launch();
        View button = second.findViewById(R.id.btnRemoveAds);
        assertEquals(View.VISIBLE, button.getVisibility());
        // There is no billing service in the test, so the purchase fails with a code other than
        // USER_CANCELED, the failure Snackbar appears, and the ads flag stays on.
        button.performClick();
        TestSupport.waitUntil(() -> shows(second, "Purchase failed."));
        assertTrue(mApp.displayAds());
    }

    @Test
    public void consentChoiceIsStoredAndSetsNpa() {
        MainActivity main = launch();
        // This item shows only when the consent update in onCreate found the location in the EEA
        // or unknown.
        assertTrue(drawer(main).findItem(R.id.nav_ad_settings).isVisible());
        // Nothing chosen yet: non-personalized ads
        assertEquals("1", summary().getAdsBundle().getString("npa"));

        // Item 0 stores PERSONALIZED and item 1 NON_PERSONALIZED, as the assertions check; each
        // SummaryActivity built afterwards reads the stored status.
        chooseInConsentForm(main, 0);
        assertEquals(ConsentStatus.PERSONALIZED, consent());
        // With personalized consent the ad bundle carries no npa key, so getString returns null.
        assertNull(summary().getAdsBundle().getString("npa"));
        chooseInConsentForm(main, 1);
        assertEquals(ConsentStatus.NON_PERSONALIZED, consent());
        assertEquals("1", summary().getAdsBundle().getString("npa"));

        // Ad-free keeps the status and starts the purchase, which fails without billing
        chooseInConsentForm(main, 2);
        // The same Snackbar as in the direct purchase test shows that the ad-free choice reached
        // the purchase flow.
        TestSupport.waitUntil(() -> shows(main, "Purchase failed."));
        assertEquals(ConsentStatus.NON_PERSONALIZED, consent());
    }

    private ConsentStatus consent() {
        return ConsentInformation.getInstance(mApp).getConsentStatus();
    }

    private static void chooseInConsentForm(Activity main, int choice) {
        tapDrawerItem(main, R.id.nav_ad_settings);
        // The latest alert dialog is the one the drawer tap opened just before; clickOnItem picks
        // a list entry by its index.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
    }

    @Test
    public void aboutShowsAddressThatOpensEmail() {
        MainActivity main = launch();
        tapDrawerItem(main, R.id.nav_about);
        TextView email = main.findViewById(R.id.about_email);
        // The test compares against the constant itself, so it holds whatever address Constants
        // carries.
        assertEquals(Constants.CONTACT_EMAIL, email.getText().toString());
        assertTrue(shows(main, "Version 1.0"));

        email.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // A click must start a SENDTO intent whose data is a mailto URI for the same address.
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("mailto:" + Constants.CONTACT_EMAIL, intent.getDataString());

        // Going back from About must return to Home, which is recognised by its "Play Feud" text.
        main.onBackPressed();
        TestSupport.advance(500);
        assertTrue(shows(main, "Play Feud"));
    }

    @Test
    public void rightAnswerPlaysSoundOnlyWithSoundOn() throws Exception {
        // Frames would otherwise move the clock themselves (the game's 15 s bar)
        ShadowChoreographer.setPaused(true);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // An empty MediaInfo is supplied for every data source, so Robolectric's media players can
        // prepare and start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // Each player's shadow is recorded when the player is created, so the test can count the
        // players the game makes.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        MainActivity main = launch();

        answerRight(main);
        // Exactly one player, using R.raw.correct and already started, shows that the right answer
        // played its sound.
        assertEquals(1, players.size());
        assertEquals(R.raw.correct, players.get(0).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        // Sound starts enabled by default, so a single tap on this item must leave the stored
        // setting off.
        tapDrawerItem(main, R.id.nav_sound_switch);
        assertFalse(PrefUtils.getSoundEnabled(mApp));
        players.clear();
        answerRight(main);
        // With sound off, no player is created at all; it is not merely left unstarted.
        assertTrue(players.isEmpty());
    }

    /** Starts a single quiz game from Home and picks the ranked suggestion (listed first in the data). */
    private void answerRight(MainActivity main) throws Exception {
        // With a stored avatar that resolves to a drawable, showNewQuizGameDialog skips
        // AvatarDialog and opens the action sheet whether or not the player is signed in.
        PrefUtils.setAvatar(mApp, "avatar_m1");
        main.findViewById(R.id.btnPlayQuiz).performClick();
        TestSupport.advance(100);
        // This tag must equal ActionBottomSheetDialog.TAG, which MainActivity passes to show().
        DialogFragment sheet = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ActionBottomDialog");
        sheet.getView().findViewById(R.id.buttonCategory1).performClick();
        // Robolectric does not start activities by itself, so the intent launched by the category
        // button is built into a GameActivity here.
        GameActivity game = Robolectric.buildActivity(GameActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TextView[] views = {game.findViewById(R.id.suggestion1), game.findViewById(R.id.suggestion2), game.findViewById(R.id.suggestion3)};
        // The terms come from the server, then the term is typed out on the clock
        TestSupport.waitUntil(() -> {
            // Each poll moves the clock 100 ms, until the first suggestion view becomes visible.
            TestSupport.advance(100);
            return views[0].getVisibility() == View.VISIBLE;
        });
        JSONArray terms = TestSupport.dataTerms("quiz_terms.json");
        String term = ((TextView) game.findViewById(R.id.lblTerm)).getText().toString();
        // The on-screen term is looked up among all the data terms, and the view showing that
        // term's first suggestion is clicked; if no view matches, nothing is clicked.
        for (int i = 0; i < terms.length(); i++) {
            JSONObject t = terms.getJSONObject(i);
            String answer = t.getJSONArray("suggestions").getJSONObject(0).getString("suggestionText");
            for (TextView view : views) {
                if (t.getString("termText").equals(term) && view.getText().toString().equals(answer)) view.performClick();
            }
        }
    }
}
