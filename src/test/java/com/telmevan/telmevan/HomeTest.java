/*
 * Tests the home screen that appears at launch and the device registration that happens behind it,
 * using Robolectric against a local ApiServer. Each test starts a fresh server and stores its URL;
 * launch builds whichever activity the manifest declares as launcher. Registration runs
 * asynchronously, so tests wait until a token is stored, then storedPairKnown sends the stored id
 * and token to the server in a direct HTTP request. Other tests check that every resume registers
 * again through one Volley request queue, and that a pair the server never issued is replaced.
 */
package com.telmevan.telmevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.android.volley.NetworkDispatcher;
import com.telmevan.telmevan.api.ApiServer;
import com.telmevan.telmevan.ui.MainActivity;
import com.telmevan.telmevan.utils.PrefUtils;

import mehdi.sakout.fancybuttons.FancyButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;

/** Launch: the home screen and the device registration behind it. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private ApiServer mServer;
    /**
     * Kept so storedPairKnown can build its request against the same server.
     */
    private String mApiUrl;

    @Before
    public void setUp() throws Exception {
        mServer = new ApiServer();
        mApiUrl = mServer.start();
        PrefUtils.setApiUrl(mContext, mApiUrl);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** Starts the manifest's launcher activity as Android would. */
    private Activity launch() throws Exception {
        // Resolves the launcher from the manifest, so the test follows whichever activity is
        // declared there rather than naming one.
        Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /** Whether the server answers the stored device id and token as a known device. */
    private boolean storedPairKnown() throws Exception {
        // The terms endpoint answers 200 only for a pair it knows; any other status makes this
        // false, and a connection failure throws.
        URL url = new URL(mApiUrl + "/v1/quiz/terms?deviceId=" + PrefUtils.getDeviceId(mContext)
                + "&token=" + PrefUtils.getToken(mContext));
        return ((HttpURLConnection) url.openConnection()).getResponseCode() == 200;
    }

    @Test
    public void launchShowsHomeAndStoresIssuedDevice() throws Exception {
        Activity activity = launch();

        int[] ids = {R.id.btnPlayFeud, R.id.btnPlayQuiz, R.id.btnLeaderboards, R.id.btnAchievements};
        String[] texts = {"Play Feud", "Play Quiz", "Leaderboards", "Achievements"};
        for (int i = 0; i < ids.length; i++) {
            FancyButton button = activity.findViewById(ids[i]);
            assertEquals(View.VISIBLE, button.getVisibility());
            assertEquals(texts[i], button.getTextViewObject().getText().toString());
        }

        // Registration finishes after setup() returns; a stored token marks it done.
        TestSupport.waitUntil(() -> PrefUtils.getToken(mContext) != null);
        assertTrue(storedPairKnown());
        // Robolectric starts each test with empty preferences, so this launch is counted as the
        // first.
        assertEquals(1, PrefUtils.getAppLaunchCount(mContext));
    }

    /** Volley's network dispatcher threads now running in this process. */
    private static long networkDispatchers() {
        // Each started Volley RequestQueue runs its own NetworkDispatcher threads, so a new queue
        // per resume would raise this count.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void eachResumeRegistersThroughTheOneRequestQueue() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.waitUntil(() -> PrefUtils.getToken(mContext) != null);
        // The baseline is taken after the first registration, once the queue's threads exist.
        long dispatchers = networkDispatchers();
        for (int i = 0; i < 3; i++) {
            // Clearing the pair forces the next resume to register again.
            PrefUtils.setDeviceId(-1, mContext);
            PrefUtils.setToken(null, mContext);
            controller.pause().resume();
            TestSupport.waitUntil(() -> PrefUtils.getToken(mContext) != null);
        }
        // An unchanged count shows that all three registrations went through the queue that
        // already existed.
        assertEquals(dispatchers, networkDispatchers());
    }

    @Test
    public void unknownStoredDeviceIsReplacedByNewPair() throws Exception {
        // This id and token were never issued by the fresh server.
        PrefUtils.setDeviceId(99, mContext);
        PrefUtils.setToken("stale", mContext);

        launch();

        // The wait ends when the stale token has been replaced by a newly issued one.
        TestSupport.waitUntil(() -> !"stale".equals(PrefUtils.getToken(mContext)));
        assertNotEquals(99, PrefUtils.getDeviceId(mContext));
        assertTrue(storedPairKnown());
    }
}
