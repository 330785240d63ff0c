/*
 * Application subclass that exists before any activity. onCreate hands a list of test device ids
 * to the Mobile Ads SDK and then starts its initialization. The fields are process-wide values
 * that activities read and write only through the plain getters and setters. The Volley queue is
 * the one exception, since it is created on demand.
 */
package com.telmevan.telmevan.ui;

import androidx.multidex.MultiDexApplication;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.games.Player;
import com.telmevan.telmevan.utils.Security;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

import org.solovyev.android.checkout.Billing;

/**
 * Holds state shared by all activities for the life of the process: the signed-in player, play
 * counts, the ads flag, a single Billing instance and a single Volley request queue.
 */
public class QuizApplication extends MultiDexApplication {

    /**
     * Stays null until setPlayer is called.
     */
    private Player mPlayer = null;
    /**
     * Both counts start at -1 and keep that value until a caller stores one. The setters accept
     * any int.
     */
    private int mPlayWinCount = -1;
    private int mPlayRoundsCompletedCount = -1;
    /**
     * Defaults to true until setDisplayAds changes it.
     */
    private boolean mDisplayAds = true;
    private RequestQueue mRequestQueue = null;
    /**
     * Built while the application object is constructed, with the application as its context.
     * getPublicKey joins three pieces from Security in order each time it is called.
     */
    private final Billing mBilling = new Billing(this, new Billing.DefaultConfiguration() {

        @Nonnull
        @Override
        public String getPublicKey() {
            return Security.getStartBit() + Security.getMiddleBit() + Security.getEndBit();
        }
    });

    @Override
    public void onCreate() {
        super.onCreate();

        // Devices whose ids appear in this list are served test ads instead of live ones.
        List<String> testDeviceIds = Arrays.asList(
                "B3EEABB8EE11C2BE770B684D95219ECB",
                "B1CEEC1E444244BC805801F9CEEF844F",
                "3E3E9800163FAC222DBE1B729DB6E37A",
                "04326BC7745DA43A147779FB93A6DE63",
                "1639259E34B86510526F0AD18CAE5F83",
                "89C2837630F0449EDA507CB4E7B84B4D",
                "77C35C99323C06FACA17821024D4C6CE",
                "F46C68B63C9CCA3F088253BF9BBDA446"
        );

        RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        // The configuration is applied before initialize, so requests made after start-up already
        // carry it.
        MobileAds.setRequestConfiguration(configuration);
        // The completion callback is empty, so nothing in this class waits for or reacts to the
        // initialization result.
        MobileAds.initialize(getApplicationContext(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(@Nonnull InitializationStatus status) {
            }
        });
    }

    public Player getPlayer() {
        return mPlayer;
    }

    public void setPlayer(Player player) {
        this.mPlayer = player;
    }

    public int getPlayWinCount() {
        return mPlayWinCount;
    }

    public void setPlayWinCount(int count) {
        this.mPlayWinCount = count;
    }

    public int getPlayRoundsCompletedCount() {
        return mPlayRoundsCompletedCount;
    }

    public void setPlayRoundsCompletedCount(int count) {
        this.mPlayRoundsCompletedCount = count;
    }

    public boolean displayAds() {
        return mDisplayAds;
    }

    public void setDisplayAds(boolean displayAds) {
        this.mDisplayAds = displayAds;
    }

    public Billing getBilling() {
        return mBilling;
    }

    /**
     * Started on first use, so all API requests share one set of dispatcher threads.
     */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(this);
        }
        return mRequestQueue;
    }
}
