// Stand-in for Google Play Games' Player: id, display name and an icon image URI, no banner.
// Every real player has an icon, so this one has too. The real ImageManager (play-services-base)
// loads it by asking the Google Play services app, which Robolectric lacks: the load never
// completes and the app's views keep their default avatar.
package com.google.android.gms.games;

import android.net.Uri;

public class Player {
    private final String mPlayerId;
    private final String mDisplayName;

    Player(String playerId, String displayName) {
        mPlayerId = playerId;
        mDisplayName = displayName;
    }

    public String getPlayerId() {
        return mPlayerId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public boolean hasIconImage() {
        return true;
    }

    public Uri getIconImageUri() {
        return Uri.parse("content://com.google.android.gms.games/icons/" + mPlayerId);
    }

    public Uri getBannerImageLandscapeUri() {
        return null;
    }
}
