package com.telmevan.telmevan.ui;

import android.app.ActivityOptions;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.material.snackbar.Snackbar;
import com.telmevan.telmevan.R;
import com.telmevan.telmevan.model.Category;
import com.telmevan.telmevan.model.GameType;
import com.telmevan.telmevan.utils.PrefUtils;

import java.net.MalformedURLException;
import java.net.URL;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.EmptyRequestListener;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.ResponseCodes;

/**
 * Launcher screen. Hosts the home and about fragments in the drawer layout, and owns the
 * remove-ads purchase and the ad consent form.
 */
public class MainActivity extends ToolbarActivity implements DialogInterface.OnDismissListener {

    private static final String SKU_REMOVE_ADS = "remove_ads";
    private static final String PUBLISHER_ID = "pub-0000000000000000";
    private static final String PRIVACY_POLICY_URL = "https://quiz.example/privacy";

    private ActivityCheckout mCheckout;
    private ConsentForm mConsentForm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initializeToolbar(true);

        // Counted before the home screen is built, which shows remove-ads from the second launch.
        PrefUtils.incrementAppLaunchCount(this);

        // A restored activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            displayHomeFragment(false);
        }

        // Ask Google Play whether remove-ads was bought. Without the billing service the product
        // is unsupported and reads as not purchased.
        mCheckout = Checkout.forActivity(this, ((QuizApplication) getApplication()).getBilling());
        mCheckout.start();
        mCheckout.loadInventory(Inventory.Request.create().loadPurchases(ProductTypes.IN_APP), new Inventory.Callback() {
            @Override
            public void onLoaded(Inventory.Products products) {
                boolean purchased = products.get(ProductTypes.IN_APP).isPurchased(SKU_REMOVE_ADS);
                setRemoveAdsVisible(!purchased);
                ((QuizApplication) getApplication()).setDisplayAds(!purchased);
            }
        });

        // Ad settings are offered only where consent is required (EEA or unknown location).
        ConsentInformation.getInstance(this).requestConsentInfoUpdate(new String[]{PUBLISHER_ID}, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                setAdSettingsVisible(ConsentInformation.getInstance(MainActivity.this).isRequestLocationInEeaOrUnknown());
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mCheckout.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        mCheckout.stop();
        super.onDestroy();
    }

    /**
     * Players who are not signed in and have no avatar pick one first. AvatarDialog calls this
     * again once it is dismissed.
     */
    public void showNewQuizGameDialog() {
        if (PrefUtils.getAvatarResourceId(this) == -1 && !isSignedIn()) {
            AvatarDialog.newInstance(false).show(getSupportFragmentManager(), "dialog");
        } else {
            ActionBottomSheetDialog.newInstance(false).show(getSupportFragmentManager(), ActionBottomSheetDialog.TAG);
        }
    }

    public void startNewFeudGame() {
        final Intent intent = new Intent(this, FeudActivity.class);
        intent.putExtra("gameType", GameType.FEUD.name());
        intent.putExtra("categoryId", Category.ALL.getId());

        final ActivityOptions options = ActivityOptions.makeCustomAnimation(this, R.anim.slide_in_up, R.anim.hold);
        startActivity(intent, options.toBundle());
    }

    /**
     * Starts the remove-ads purchase. A verified purchase hides the offers and stops the ads; any
     * failure other than the user cancelling shows a message.
     */
    public void removeAds() {
        mCheckout.startPurchaseFlow(ProductTypes.IN_APP, SKU_REMOVE_ADS, null, new EmptyRequestListener<Purchase>() {
            @Override
            public void onSuccess(Purchase purchase) {
                setRemoveAdsVisible(false);
                ((QuizApplication) getApplication()).setDisplayAds(false);
            }

            @Override
            public void onError(int response, Exception e) {
                if (response != ResponseCodes.USER_CANCELED) {
                    Snackbar.make(findViewById(R.id.content_frame), R.string.purchase_failed, Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Builds the consent form and loads it. The form is shown once loaded if showForm is set.
     */
    public void loadConsentForm(final boolean showForm) {
        URL privacyUrl;
        try {
            privacyUrl = new URL(PRIVACY_POLICY_URL);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return;
        }

        mConsentForm = new ConsentForm.Builder(this, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        if (showForm) {
                            mConsentForm.show();
                        }
                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        // The choice is kept for the ad requests, which read it as the npa extra.
                        ConsentInformation.getInstance(MainActivity.this).setConsentStatus(consentStatus);
                        if (userPrefersAdFree) {
                            removeAds();
                        }
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .withAdFreeOption()
                .build();
        mConsentForm.load();
    }

    /**
     * Called when the avatar dialog closes. The drawer header shows the new avatar.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        setHeader();
    }
}
