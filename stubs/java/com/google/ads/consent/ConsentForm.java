// Stand-in for the Consent SDK's ConsentForm: a plain dialog offering the chosen options. A
// personalized or non-personalized choice is stored as the consent status; ad-free leaves it.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ConsentForm {
    private final Context mContext;
    private final ConsentFormListener mListener;
    // The offered choices: a status, or null for ad-free.
    private final List<ConsentStatus> mChoices;
    private final List<String> mLabels;
    private AlertDialog mDialog;

    private ConsentForm(Builder builder) {
        mContext = builder.mContext;
        mListener = builder.mListener;
        mChoices = builder.mChoices;
        mLabels = builder.mLabels;
    }

    public void load() {
        // Loading always succeeds without fetching anything, whereas the real form loads a web
        // page and can report onConsentFormError.
        new Handler(Looper.getMainLooper()).post(mListener::onConsentFormLoaded);
    }

    public void show() {
        mDialog = new AlertDialog.Builder(mContext)
                .setTitle("Ad settings")
                .setCancelable(false)
                .setItems(mLabels.toArray(new String[0]), (dialog, which) -> {
                    ConsentInformation information = ConsentInformation.getInstance(mContext);
                    ConsentStatus choice = mChoices.get(which);
                    if (choice != null) {
                        information.setConsentStatus(choice);
                    }
                    mListener.onConsentFormClosed(information.getConsentStatus(), choice == null);
                })
                .show();
        mListener.onConsentFormOpened();
    }

    public boolean isShowing() {
        return mDialog != null && mDialog.isShowing();
    }

    public static class Builder {
        private final Context mContext;
        private ConsentFormListener mListener;
        private final List<ConsentStatus> mChoices = new ArrayList<>();
        private final List<String> mLabels = new ArrayList<>();

        /**
         * The privacy URL is ignored here; the real form shows it as a link in its web page.
         */
        public Builder(Context context, URL privacyUrl) {
            mContext = context;
        }

        public Builder withListener(ConsentFormListener listener) {
            mListener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            return withChoice(ConsentStatus.PERSONALIZED, "Yes, show me relevant ads");
        }

        public Builder withNonPersonalizedAdsOption() {
            return withChoice(ConsentStatus.NON_PERSONALIZED, "No, show me ads that are less relevant");
        }

        public Builder withAdFreeOption() {
            return withChoice(null, "Pay for the ad-free version");
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }

        private Builder withChoice(ConsentStatus choice, String label) {
            mChoices.add(choice);
            mLabels.add(label);
            return this;
        }
    }
}
