/*
 * Provides the shared base for the app's screens. It sets up the toolbar and an optional
 * navigation drawer, and sends drawer taps either to a fragment in content_frame or to an action
 * such as sign-in, sign-out, ads, leaderboards or achievements. It also tracks Google Play Games
 * sign-in: every resume tries a silent sign-in, which ends in onConnected or onDisconnected; those
 * update the drawer menu and header, then register the device with the backend API through
 * getDevice. The device id and token that getDevice stores in prefs are later read by getTerms. A
 * subclass must call initializeToolbar at the end of its onCreate, because onStart checks that it
 * ran.
 */
package com.telmevan.telmevan.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.common.images.ImageManager.OnImageLoadedListener;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.makeramen.roundedimageview.RoundedImageView;
import com.telmevan.telmevan.R;
import com.telmevan.telmevan.model.Constants;
import com.telmevan.telmevan.model.Suggestion;
import com.telmevan.telmevan.model.Term;
import com.telmevan.telmevan.utils.DeviceHelper;
import com.telmevan.telmevan.utils.LogHelper;
import com.telmevan.telmevan.utils.PrefUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Several methods below branch on the concrete subclass (MainActivity, FeudActivity, GameActivity,
 * SummaryActivity), so the same sign-in event can lead to different follow-up work on different
 * screens.
 */
public abstract class ToolbarActivity extends AppCompatActivity {
    private static final String TAG = LogHelper.makeLogTag(ToolbarActivity.class);

    // Request code we use when invoking other Activities to complete the sign-in flow.
    private static final int RC_SIGN_IN = 9001;

    // Request code when invoking Activities whose result we don't care about.
    private static final int RC_UNUSED = 5001;

    // Request code for the leaderboards UI.
    private static final int RC_LEADERBOARD_UI = 9004;

    /**
     * Stays null when initializeToolbar was called with useDrawer false or the layout has no
     * drawer_layout. Drawer-dependent methods check it, or rely on mNavigationView, before use.
     */
    private DrawerLayout mDrawer;
    private Toolbar mToolbar;
    private ActionBarDrawerToggle mDrawerToggle;
    private NavigationView mNavigationView;
    private LinearLayout mHeaderLayout;
    /**
     * The drawer item whose fragment is currently shown. openDrawerItem uses it to skip a repeated
     * selection and to move the checked mark from one item to another.
     */
    private MenuItem mActiveMenuItem;
    private SwitchCompat mSoundSwitch;
    /**
     * Set by selectDrawerItem and consumed by onDrawerClosed, so the selected item opens only
     * after the drawer has finished closing. onDrawerOpened clears it.
     */
    private MenuItem mItemToOpen;

    /**
     * Created in onConnected, or lazily by isSignedIn. onDisconnected resets the achievements and
     * leaderboards clients to null, and the unlock and submit helpers return early while they are
     * null.
     */
    private AchievementsClient mAchievementsClient;
    private LeaderboardsClient mLeaderboardsClient;
    private PlayersClient mPlayersClient;
    private GamesClient mGamesClient;

    private GoogleSignInClient mGoogleSignInClient;

    /**
     * Set to true only at the end of initializeToolbar, on both its drawer and no-drawer paths.
     * onStart reads it to check that the subclass made the call.
     */
    private boolean mToolbarInitialized;
    /**
     * Mirrors the last value passed to setRemoveAdsVisible, so getRemoveAdsVisible can report it
     * without reading the menu.
     */
    private boolean mRemoveAdsVisible = false;

    /**
     * Whether the interactive sign-in flow has already been started.
     */
    private Boolean mInteractiveSignInShown = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.d(TAG, "Activity onCreate");

        // The single sign-in client for this activity, built with the default games sign-in
        // options. Silent sign-in, the interactive intent and sign-out all go through it.
        mGoogleSignInClient = GoogleSignIn.getClient(this,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).build());

        // Set the statusbar translucent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Applied only on API level 21 and above; the flag lets content draw beneath the
            // status bar.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    @Override
    protected void onStart(){
        super.onStart();
        // onStart runs after onCreate, so a subclass that forgot initializeToolbar fails here at
        // once. The alternative would be a later NullPointerException on mToolbar in setTitle.
        if (!mToolbarInitialized) {
            throw new IllegalStateException(
                    "You must run super.initializeToolbar at the end of your onCreate method");
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mDrawerToggle != null) {
            // Syncs the hamburger or arrow icon with the drawer's restored open state. It only
            // runs when initializeToolbar built a drawer toggle.
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");

        // Since the state of the signed in user can change when the activity is not active
        // it is recommended to try and sign in silently from when the app resumes.
        signInSilently();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Inflates menu_main into the options menu; initializeToolbar also inflates it into the
        // toolbar itself.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With a drawer, the home button opens it. Without one, it acts as back and then falls
        // through to the toggle and super handling.
        if (item.getItemId() == android.R.id.home) {
            if (mDrawer != null) {
                mDrawer.openDrawer(GravityCompat.START);
                return true;
            }
            this.onBackPressed();
        }

        // The toggle consumes its own clicks; only then is the event marked as handled.
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return (super.onOptionsItemSelected(item));
    }

    @Override
    public void onBackPressed() {
        // If the nav drawer is open, close it.
        if (mDrawer != null && mDrawer.isDrawerOpen(GravityCompat.START)) {
            // Closing the open drawer consumes the back press, so the fragment handling below
            // never runs in the same press.
            mDrawer.closeDrawers();
            return;
        }

        // Otherwise, it may return to the previous fragment stack
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragmentById = fragmentManager.findFragmentById(R.id.content_frame);

        // Back leaves the activity from the home screen, or where there is no drawer to go home
        // with. Any other screen goes back to home first.
        if (fragmentById instanceof HomeFragment || mNavigationView == null) {
            super.onBackPressed();
        } else {
            // Navigate to home fragment
            displayHomeFragment(true);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // Relies on initializeToolbar having assigned mToolbar, because both overloads write the
        // title to the toolbar as well as the activity.
        mToolbar.setTitle(title);
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        mToolbar.setTitle(titleId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only the sign-in result is handled here. Results from the achievements and leaderboard
        // screens (RC_UNUSED, RC_LEADERBOARD_UI) pass through without action.
        if (requestCode == RC_SIGN_IN) {

            Task<GoogleSignInAccount> task =
                    GoogleSignIn.getSignedInAccountFromIntent(intent);

            try {
                // getResult throws ApiException when the intent carries a failure. On success,
                // onConnected builds the games clients from the returned account.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                onConnected(account);
            } catch (ApiException apiException) {
                // You can get from apiException.getStatusCode() the detailed error code
                // e.g. GamesCommonStatusCodes.SIGN_IN_REQUIRED

                onDisconnected();

                // A user cancel only raises the stored count, and signInSilently compares that
                // count with Constants.MAX_SIGN_IN_CANCELLED_COUNT before it auto-launches sign-in
                // again. Every other error code shows a dialog instead.
                if (apiException.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                    PrefUtils.incrementSignInCancelledCount(this);
                } else {
                    String message = getString(R.string.signin_other_error);
                    new AlertDialog.Builder(this).setMessage(message)
                            .setPositiveButton(android.R.string.ok, null).show();
                }
            }
        }
    }

    /**
     * Call this after setContentView, because it looks up views by id. It throws when the layout
     * has no toolbar. With useDrawer false, or with no drawer_layout, only the toolbar is set up;
     * mNavigationView and mDrawerToggle stay null, which makes setIsSignedIn a no-op and makes
     * back leave the activity.
     */
    protected void initializeToolbar(Boolean useDrawer) {
        mToolbar = findViewById(R.id.toolbar);

        if (mToolbar == null) {
            throw new IllegalStateException("Layout is required to include a Toolbar with id " +
                    "'toolbar'");
        }

        mToolbar.inflateMenu(R.menu.menu_main);
        // After this call, getSupportActionBar returns this toolbar, which showCloseButton depends
        // on.
        setSupportActionBar(mToolbar);

        mDrawer = findViewById(R.id.drawer_layout);

        if (!useDrawer || mDrawer == null) {
            mToolbarInitialized = true;
            return;
        }

        mNavigationView = findViewById(R.id.nvView);
        // Header view 0 is cast to LinearLayout. Both setHeader overloads and the banner listener
        // draw into it.
        mHeaderLayout = (LinearLayout) mNavigationView.getHeaderView(0);
        // Setup drawer view
        setupDrawerContent(mNavigationView);

        // When an item is tapped, selectDrawerItem records it and closes the drawer. This subclass
        // then opens the item in onDrawerClosed without animation. Clearing the pending item in
        // onDrawerOpened means that a later close with no new selection, such as a swipe, does not
        // reopen the previous item.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawer, mToolbar, R.string.open_content_drawer, R.string.close_content_drawer) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (mItemToOpen != null) {
                    openDrawerItem(mItemToOpen, false);
                }
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Clear the last opened drawer item
                mItemToOpen = null;
            }
        };

        // Without this registration the toggle's icon animation and the close and open callbacks
        // above would never fire.
        mDrawer.addDrawerListener(mDrawerToggle);

        // Find our sound toggle menu item
        final MenuItem soundMenuItem = mNavigationView.getMenu().findItem(R.id.nav_sound_switch);
        // The sound row's action view is cast to SwitchCompat, so the menu layout must define the
        // item's action view as that widget.
        mSoundSwitch = (SwitchCompat) MenuItemCompat.getActionView(soundMenuItem);
        //Set input value to menu item for later reference
        Boolean soundEnabled = PrefUtils.getSoundEnabled(this);
        // The saved value is applied before the listener is attached, so this initial setChecked
        // does not write prefs again.
        mSoundSwitch.setChecked(soundEnabled);

        // Set the correct icon on checked state
        if (soundEnabled)
            soundMenuItem.setIcon(R.drawable.ic_volume_up_black_24dp);
        else
            soundMenuItem.setIcon(R.drawable.ic_volume_off_black_24dp);

        // Set on checked change listener to save state
        mSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Every flip is persisted at once, whether it came from a tap on the switch itself
                // or from toggle() in setupDrawerContent.
                PrefUtils.setSoundEnabled(isChecked, ToolbarActivity.this);
                buttonView.animate();

                // Set the correct icon on checked state
                if (isChecked)
                    soundMenuItem.setIcon(R.drawable.ic_volume_up_black_24dp);
                else
                    soundMenuItem.setIcon(R.drawable.ic_volume_off_black_24dp);
            }
        });

        // Shows the signed-out header first; onConnected replaces it with the player's avatar,
        // banner and name when the player loads.
        setHeader();

        mToolbarInitialized = true;
    }

    protected void showCloseButton() {
        // Requires the support action bar from initializeToolbar. A tap on the close icon still
        // goes through onOptionsItemSelected, which opens the drawer when there is one and
        // otherwise goes back.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void setupDrawerContent(NavigationView navigationView) {
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        // A tap on the sound row flips its switch, which fires the checked-change
                        // listener that saves the preference. The drawer stays open because
                        // selectDrawerItem is not called.
                        if (menuItem.getItemId() == R.id.nav_sound_switch) {
                            mSoundSwitch.toggle();
                            return true;
                        } else {
                            selectDrawerItem(menuItem);
                            return true;
                        }
                    }
                });
    }

    /**
     * Requires a drawer. The item only opens once onDrawerClosed sees mItemToOpen.
     */
    public void selectDrawerItem(MenuItem menuItem) {
        // Open requested dialog on drawer closed
        mItemToOpen = menuItem;
        // Close drawer
        mDrawer.closeDrawers();
    }

    /**
     * Resolves a drawer item either to an action that returns early or to a fragment class that
     * goes through the code after the switch. Action items never become mActiveMenuItem, so the
     * check mark stays on the last fragment item shown.
     */
    private void openDrawerItem(MenuItem menuItem, Boolean animated) {
        // Create a new fragment and specify the fragment to show based on nav item clicked
        Fragment fragment = null;
        Class fragmentClass;
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        switch(menuItem.getItemId()) {
            case R.id.nav_home:
                fragmentClass = HomeFragment.class;
                break;
            case R.id.nav_sign_in:
                // The result of the sign-in screen comes back through onActivityResult with
                // RC_SIGN_IN.
                startSignInIntent();
                return;
            case R.id.nav_sign_out:
                // signOut completes asynchronously; the menu and header are reset later, in
                // onDisconnected.
                signOut();

                // If in MainActivity show snackbar confirming signing out
                // and reload the HomeFragment if it is shown
                if (this instanceof MainActivity) {
                    // The home screen shows sign-in dependent content, so it is replaced with a
                    // fresh instance instead of being left as it is.
                    if (fragmentManager.findFragmentById(R.id.content_frame) instanceof HomeFragment) {
                        // Reload the home fragment
                        fragment = HomeFragment.newInstance();
                        transaction.replace(R.id.content_frame, fragment);
                        transaction.commit();
                    }

                    // The OK action has an empty handler; clicking a Snackbar action already
                    // dismisses the bar.
                    Snackbar.make(findViewById(R.id.content_frame), "You have successfully " +
                            "signed out.", Snackbar.LENGTH_LONG).setAction("OK", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            return;
                        }
                    }).show();
                }
                return;
            // Only MainActivity implements the remove-ads and consent flows, so these rows do
            // nothing in any other subclass.
            case R.id.nav_remove_ads:
                if (this instanceof MainActivity)
                    ((MainActivity)this).removeAds();
                return;
            case R.id.nav_ad_settings:
                if (this instanceof MainActivity)
                    ((MainActivity) this).loadConsentForm(true);
                return;
            case R.id.nav_leaderboards:
                showLeaderboards();
                return;
            case R.id.nav_achievements:
                showAchievements();
                return;
            // The sound row is handled in setupDrawerContent, so nothing opens here.
            case R.id.nav_sound_switch:
                return;
            case R.id.nav_about:
                // The About screen gets a solid primary-coloured toolbar with a white drawer
                // arrow. displayHomeFragment switches back to a transparent toolbar with a
                // default_text arrow.
                mToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.primary));
                mDrawerToggle.getDrawerArrowDrawable().setColor(ContextCompat.getColor(this, R.color.white));
                fragmentClass = AboutFragment.class;
                break;
            default:
                fragmentClass = HomeFragment.class;
        }

        // Reselecting the fragment already shown changes nothing: no new instance, no transaction
        // and no change to the check marks.
        if (mActiveMenuItem != null) {
            // Do nothing if the same menu item is selected
            if (mActiveMenuItem == menuItem) {
                return;
            }
            // Remove checked state from previously active menu item
            mActiveMenuItem.setCheckable(false);
            mActiveMenuItem.setChecked(false);
        }

        // Set the newly selected menu item active
        mActiveMenuItem = menuItem;

        // Reflection calls the fragment's public no-argument constructor, so every fragment class
        // in the switch needs one.
        try {
            //noinspection unchecked
            fragment = (Fragment) fragmentClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (animated) {
            transaction.setCustomAnimations(R.anim.fade_in_fragment, R.anim.fade_out_fragment);
        } else {
            transaction.setCustomAnimations(R.anim.fade_in_fragment, R.anim.fade_out_fragment);
        }

        // Insert the fragment by replacing any existing fragment
        transaction.replace(R.id.content_frame, fragment);
        // commit schedules the replace on the main thread instead of running it right away.
        transaction.commit();

        // Make the menu item active
        mActiveMenuItem.setCheckable(true);
        mActiveMenuItem.setChecked(true);
    }

    /**
     * Used by onBackPressed to return to home. It needs a drawer, because it reads the navigation
     * menu and the drawer toggle. The toolbar colours are reset even when home is already shown,
     * in which case openDrawerItem itself returns early.
     */
    public void displayHomeFragment(boolean animated){
        openDrawerItem(mNavigationView.getMenu().findItem(R.id.nav_home), animated);
        mToolbar.setBackground(new ColorDrawable(Color.TRANSPARENT));
        mDrawerToggle.getDrawerArrowDrawable().setColor(ContextCompat.getColor(this, R.color.default_text));
    }

    /**
     * Routes a drawer item id the same way a tap would, but opens it at once, without waiting for
     * the drawer to close.
     */
    public void displayFragment(int navItemId, boolean animated){
        Menu menu = mNavigationView.getMenu();
        MenuItem item = menu.findItem(navItemId);
        openDrawerItem(item, animated);
    }

    /**
     * Builds the signed-out header. It shows the stored avatar, or avatar_m1, scaled to 150x150
     * pixels, hides the name and darkens default_header. MULTIPLY with rgb(160,160,160) scales
     * each channel by 160/255, so white 255 becomes 160.
     */
    protected void setHeader() {
        // Get avatar image view
        RoundedImageView ivAvatar = mHeaderLayout.findViewById(R.id.drawer_avatar);
        Drawable backgroundDrawable = ResourcesCompat.getDrawable(this.getResources(), R.drawable.default_header, null);
        mHeaderLayout.setBackground(backgroundDrawable);

        View rlAvatar = mHeaderLayout.findViewById(R.id.ripple_avatar);
        // The avatar chooser opens only while signed out; when signed in, a tap on the avatar does
        // nothing.
        rlAvatar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Check if device is signed in
                if (!isSignedIn()) {
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    AvatarDialog dialog = AvatarDialog.newInstance(true);
                    dialog.show(ft, "dialog");
                }
            }
        });

        // Get the avatar id from prefs if it's set
        int avatarResourceId = PrefUtils.getAvatarResourceId(this);
        // Fall back to the default avatar if none is set
        if (avatarResourceId == -1) {
            avatarResourceId = R.drawable.avatar_m1;
        }
        // Get and resize the avatar bitmap
        Bitmap avatarBitmap = BitmapFactory.decodeResource(getResources(), avatarResourceId);
        // The true flag turns on bilinear filtering for a smoother downscale.
        avatarBitmap = Bitmap.createScaledBitmap(avatarBitmap, 150, 150, true);
        // Show the default avatar
        ivAvatar.setImageBitmap(avatarBitmap);

        TextView headerText = mHeaderLayout.findViewById(R.id.headerText);
        headerText.setVisibility(View.GONE);

        // Set the drawer background color
        mHeaderLayout.getBackground().setColorFilter(Color.rgb(160, 160, 160), PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Builds the signed-in header from a player. The avatar and banner are requested from
     * ImageManager and drawn later by the two listeners below, so until they arrive the header
     * keeps whatever the default setHeader drew. Without a banner, the current background is
     * darkened with 123, about 0.48 per channel, so 255 becomes 123.
     */
    protected void setHeader(Player player) {

        // Load the image assets selected by the player
        ImageManager imageManager = ImageManager.create(this);

        // Load default player avatar and update when avatar has loaded
        if (player.getIconImageUri() != null) {
            // Check if avatar already exist in prefs
            int avatarId = PrefUtils.getAvatarResourceId(this);
            if (avatarId == -1) {
                // Store the default avatar in prefs
                PrefUtils.setAvatar(this, "@drawable/avatar_m1");
            }
            // The result arrives asynchronously in mAvatarLoadedListener.
            imageManager.loadImage(mAvatarLoadedListener, player.getIconImageUri());
        }

        if (player.getBannerImageLandscapeUri() != null) {
            imageManager.loadImage(mBannerLoadedListener, player.getBannerImageLandscapeUri());
        } else {
            // Set the drawer background color
            mHeaderLayout.getBackground().setColorFilter(Color.rgb(123, 123, 123), PorterDuff.Mode.MULTIPLY);
        }

        // Update the display name
        if (player.getDisplayName() != null) {
            // The name view is hidden by the default setHeader, so it is made visible again here.
            TextView headerText = mHeaderLayout.findViewById(R.id.headerText);
            headerText.setVisibility(View.VISIBLE);
            headerText.setText(player.getDisplayName());
        }

    }

    // Load the drawer avatar
    private OnImageLoadedListener mAvatarLoadedListener = new OnImageLoadedListener() {
        @Override
        public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable) {
            if (drawable != null) {
                RoundedImageView avatar = mHeaderLayout.findViewById(R.id.drawer_avatar);
                avatar.setImageDrawable(drawable);
            }
        }
    };

    // Load the drawer banner
    private OnImageLoadedListener mBannerLoadedListener = new OnImageLoadedListener() {
        @Override
        public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable) {
            if (drawable != null) {
                Bitmap tempBitmap = ((BitmapDrawable) drawable).getBitmap();
                // A recycled bitmap can no longer be drawn or scaled, and this listener recycles
                // its source at the end, so a bitmap that was already used is skipped.
                if (!tempBitmap.isRecycled()) {
                    // Get layout width and height
                    int width = mHeaderLayout.getWidth();
                    int height = mHeaderLayout.getHeight();

                    // Otherwise assume that the background should be the size of the banner
                    if (width <= 0 || height <= 0) {
                        width = tempBitmap.getWidth() / 3;
                        height = tempBitmap.getHeight() / 3;
                    }

                    // Set drawer background
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(tempBitmap, width, height, false);
                    mHeaderLayout.setBackground(new BitmapDrawable(getResources(), scaledBitmap));
                    // The new drawable replaces the old background and its filter, so the
                    // darkening has to be applied again.
                    mHeaderLayout.getBackground().setColorFilter(Color.rgb(123, 123, 123), PorterDuff.Mode.MULTIPLY);

                    // The scaled copy keeps the pixels it needs, which lets the source bitmap's
                    // memory be freed here.
                    tempBitmap.recycle();
                }
            }
        }
    };

    /**
     * Without a drawer this does nothing. Otherwise leaderboards, achievements and sign-out are
     * shown together only while signed in, and sign-in is shown only while signed out.
     */
    protected void setIsSignedIn(boolean signedIn) {
        if (mNavigationView == null)
            return;

        MenuItem leaderboardsItem = mNavigationView.getMenu().findItem(R.id.nav_leaderboards);
        MenuItem achievementsItem = mNavigationView.getMenu().findItem(R.id.nav_achievements);
        MenuItem signInItem = mNavigationView.getMenu().findItem(R.id.nav_sign_in);
        MenuItem signOutItem = mNavigationView.getMenu().findItem(R.id.nav_sign_out);

        if (signedIn) {
            // Set leaderboards items visible
            leaderboardsItem.setVisible(true);
            achievementsItem.setVisible(true);

            // Set signin item to hidden
            signInItem.setVisible(false);

            // Set signout item to visible
            signOutItem.setVisible(true);
        } else {
            // Set leaderboards items hidden
            leaderboardsItem.setVisible(false);
            achievementsItem.setVisible(false);

            // Set signin item to visible
            signInItem.setVisible(true);

            // Set signout item to hidden
            signOutItem.setVisible(false);
        }
    }

    /**
     * Unlike setIsSignedIn, this does not check for a missing drawer, so it needs
     * initializeToolbar to have built one.
     */
    protected void setAdSettingsVisible(boolean visible) {
        mNavigationView.getMenu().findItem(R.id.nav_ad_settings).setVisible(visible);
    }

    /**
     * Stores the flag and shows or hides the drawer row. If HomeFragment is currently shown, its
     * own remove-ads control also needs more than one app launch: on the first launch the count is
     * 1, so it stays hidden even when removeAdsVisible is true.
     */
    protected void setRemoveAdsVisible(boolean removeAdsVisible) {
        mRemoveAdsVisible = removeAdsVisible;
        mNavigationView.getMenu().findItem(R.id.nav_remove_ads).setVisible(removeAdsVisible);
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.content_frame);
        if (fragment != null) {
            if (fragment instanceof HomeFragment) {
                if (removeAdsVisible && PrefUtils.getAppLaunchCount(this) > 1)
                    ((HomeFragment) fragment).setRemoveAdsVisible(true);
                else
                    ((HomeFragment) fragment).setRemoveAdsVisible(false);
            }
        }
    }

    protected boolean getRemoveAdsVisible() {
        return mRemoveAdsVisible;
    }

    /**
     * Returns whether the user is signed in.
     */
    protected boolean isSignedIn() {
        // Reads the account the sign-in library last cached, and builds any missing achievements
        // or leaderboards client from it. That lets the show methods work before onConnected has
        // run in this instance. The players and games clients are not rebuilt here.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        if (account != null) {
            if (mAchievementsClient == null)
                mAchievementsClient = Games.getAchievementsClient(this, account);
            if (mLeaderboardsClient == null)
                mLeaderboardsClient = Games.getLeaderboardsClient(this, account);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Try to sign in without displaying dialogs to the user.
     */
    private void signInSilently() {
        Log.d(TAG, "signInSilently()");

        // Attempt a sign in without showing UI first (device may already be signed in)
        mGoogleSignInClient.silentSignIn().addOnCompleteListener(this,
                new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(Task<GoogleSignInAccount> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG, "signInSilently(): success");
                            // A successful silent sign-in takes the same path as a successful
                            // interactive one in onActivityResult.
                            onConnected(task.getResult());
                        } else {
                            Log.d(TAG, "signInSilently(): failure", task.getException());
                            onDisconnected();

                            // Player will need to sign in interactively, start the sign-in flow.

                            if(task.getException() instanceof ApiException) {
                                if(((ApiException)task.getException()).getStatusCode() == CommonStatusCodes.SIGN_IN_REQUIRED) {

                                    if(!mInteractiveSignInShown) {
                                        if (ToolbarActivity.this instanceof MainActivity) {
                                            int signInCancelledCount = PrefUtils.getSignInCancelledCount(ToolbarActivity.this);

                                            if (signInCancelledCount <= Constants.MAX_SIGN_IN_CANCELLED_COUNT) {
                                                startSignInIntent();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
    }

    /**
     * The flag is set together with the launch, so a silent failure on the next onResume, which
     * fires when the sign-in screen closes, does not launch it again.
     */
    public void startSignInIntent() {
        startActivityForResult(mGoogleSignInClient.getSignInIntent(),  RC_SIGN_IN);
        mInteractiveSignInShown = true;
    }

    public void signOut() {
        Log.d(TAG, "signOut()");

        // With no cached account, nothing is signed out and the menu is left as it is.
        if (!isSignedIn()) {
            Log.w(TAG, "signOut() called, but was not signed in!");
            return;
        }

        // onDisconnected runs whether or not the sign-out task succeeded, so the UI always
        // switches to signed out.
        mGoogleSignInClient.signOut().addOnCompleteListener(this,
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        boolean successful = task.isSuccessful();
                        Log.d(TAG, "signOut(): " + (successful ? "success" : "failed"));
                        onDisconnected();
                    }
                });
    }

    /**
     * When signed out, this starts interactive sign-in instead of the achievements screen. The
     * intent arrives asynchronously and its result is ignored through RC_UNUSED. The outer catch
     * covers exceptions thrown synchronously, and the failure listener covers task failures.
     */
    public void showAchievements() {
        try {
            if (isSignedIn()) {
                mAchievementsClient.getAchievementsIntent()
                        .addOnSuccessListener(new OnSuccessListener<Intent>() {
                            @Override
                            public void onSuccess(Intent intent) {
                                startActivityForResult(intent, RC_UNUSED);
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                handleException(e, getString(R.string.achievements_exception));
                            }
                        });
            } else {
                startSignInIntent();
            }
        } catch (Exception e) {
            handleException(e, getString(R.string.achievements_exception));
        }
    }

    /**
     * Mirrors showAchievements, but for the list of all leaderboards.
     */
    public void showLeaderboards() {
        try {
            if (isSignedIn()) {
                mLeaderboardsClient.getAllLeaderboardsIntent()
                        .addOnSuccessListener(new OnSuccessListener<Intent>() {
                            @Override
                            public void onSuccess(Intent intent) {
                                startActivityForResult(intent, RC_UNUSED);
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                handleException(e, getString(R.string.leaderboards_exception));
                            }
                        });
            } else {
                startSignInIntent();
            }
        } catch (Exception e) {
            handleException(e, getString(R.string.leaderboards_exception));
        }
    }

    /**
     * Unlike showLeaderboards, this does nothing when signed out and has no failure listener.
     * timeSpan is one of the Games API LeaderboardVariant TIME_SPAN constants.
     */
    public void showLeaderboard(String leaderboardId, int timeSpan) {
        if (isSignedIn()) {
            mLeaderboardsClient.getLeaderboardIntent(leaderboardId, timeSpan)
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            startActivityForResult(intent, RC_LEADERBOARD_UI);
                        }
                    });
        }
    }

    public void unlockAchievement(String achievementId) {
        // With no client, that is when signed out, the unlock is dropped and not queued.
        if (mAchievementsClient == null) return;
        mAchievementsClient.unlock(achievementId);
    }

    public void incrementAchievement(String achievementId, int steps) {
        if (mAchievementsClient == null) return;
        mAchievementsClient.increment(achievementId, steps);
    }

    /**
     * Submit the score to the leaderboard.
     */
    public void submitScore(String leaderboardId, int score) {
        // With no client, the score is dropped without any error.
        if (mLeaderboardsClient == null) return;
        mLeaderboardsClient.submitScore(leaderboardId, score);
    }

    /**
     * Submit the score to the leaderboard and return the submission task.
     */
    public Task<ScoreSubmissionData> submitScoreImmediate(String leaderboardId, int score) {
        // Returns null when signed out, so callers must check for null before adding listeners to
        // the task.
        if (mLeaderboardsClient == null) return null;
        return mLeaderboardsClient.submitScoreImmediate(leaderboardId, score);
    }

    /**
     * Handle an exception returned by the Play Games Services api.
     */
    protected void handleException(Exception e, String details) {
        // Stays 0 when the exception is not an ApiException, so the log line reports status 0.
        int status = 0;

        if (e instanceof ApiException) {
            ApiException apiException = (ApiException) e;
            status = apiException.getStatusCode();
        }

        // The full message with details, status and exception goes only to the log; the dialog
        // shows only the short details text.
        String message = getString(R.string.status_exception_error, details, status, e);
        Log.e(TAG, message);

        new AlertDialog.Builder(this)
                .setMessage(details)
                .setNeutralButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Called only when sign-in succeeds.
     */
    private void onConnected(@NonNull GoogleSignInAccount googleSignInAccount) {
        // Rebuilds all four clients from the new account and shows the signed-in menu, then does
        // per-screen work. On MainActivity it loads the player for the header and global state and
        // registers the device under the player id, or anonymously when loading fails. The game
        // screens set where popups appear and sync their progress.
        Log.d(TAG, "onConnected(): connected to Google APIs");

        mAchievementsClient = Games.getAchievementsClient(this, googleSignInAccount);
        mLeaderboardsClient = Games.getLeaderboardsClient(this, googleSignInAccount);
        mPlayersClient = Games.getPlayersClient(this, googleSignInAccount);
        mGamesClient = Games.getGamesClient(this, googleSignInAccount);

        // Update signin/out items in menu
        setIsSignedIn(true);

        if (this instanceof MainActivity) {

            // Popups from the games library, such as achievement unlocks, are shown over the view
            // given here.
            mGamesClient.setViewForPopups(findViewById(R.id.activity_container));
            // Retrieve current player details
            mPlayersClient.getCurrentPlayer().addOnCompleteListener(new OnCompleteListener<Player>() {
                @Override
                public void onComplete(@NonNull Task<Player> task) {
                    if (task.isSuccessful()) {
                        Player player = task.getResult();
                        setHeader(player);
                        // Set player as app global
                        ((QuizApplication) getApplication()).setPlayer(player);
                        // Tell the API to authenticate device
                        getDevice(player.getPlayerId(), false, null, null);
                    } else {
                        // Set default player header
                        setHeader();
                        // Tell the API to authenticate device
                        getDevice(null, false, null, null);
                    }
                }
            });
        } else if (this instanceof FeudActivity) {
            mGamesClient.setViewForPopups(findViewById(R.id.layout_main));
            ((FeudActivity)this).setPlayRoundsCompleted();
        } else if (this instanceof GameActivity) {
            ((GameActivity) this).setPlayWins();
        } else if (this instanceof SummaryActivity) {
            mGamesClient.setViewForPopups(findViewById(R.id.scrollView));
        }
    }



    /**
     * Called when we are disconnected from Google Play Games.
     */
    private void onDisconnected() {
        // Only the achievements and leaderboards clients are cleared, because those are the ones
        // the helpers check for null. Only MainActivity resets its header and registers the device
        // anonymously, with a null player id.
        Log.d(TAG, "onDisconnected()");

        mAchievementsClient = null;
        mLeaderboardsClient = null;

        // Update signin/out items in menu
        setIsSignedIn(false);

        // Clear the global player
        ((QuizApplication) getApplication()).setPlayer(null);

        if (this instanceof MainActivity) {
            // Set default player header
            setHeader();
            // Tell the API to authenticate device
            getDevice(null, false, null, null);
        }
    }

    //Get the device_id assigned to this Google Play Services account
    protected void getDevice(final String googlePlayerId, final Boolean clearDevice, final Runnable success, final Runnable failure) {
        // Get saved token and device_id
        int deviceId = PrefUtils.getDeviceId(this);
        String token = PrefUtils.getToken(this);
        if (clearDevice) {
            deviceId = -1;
            token = null;
        }
        String deviceName = DeviceHelper.getDeviceName();
        String version = DeviceHelper.getAndroidVersion();
        // -1 means no stored device and is sent as an empty string; a stored id of 42 is sent as
        // "42".
        String deviceIdParam = deviceId == -1 ? "" : String.valueOf(deviceId);
        token = token == null ? "" : token;

        // Devices endpoint of the API
        String url = PrefUtils.getApiUrl(this) + "/v1/devices";

        final Map<String, String> params = new HashMap<>();
        params.put("deviceId", deviceIdParam);
        params.put("token", token);
        params.put("googlePlayerId", googlePlayerId);
        params.put("deviceName", deviceName);
        params.put("operatingSystem", "Android");
        params.put("version", version);
        params.put("country", DeviceHelper.getCountryCode(this));

        // The map becomes the JSON body of the POST, and Volley delivers both listeners on the
        // main thread.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(params), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject data = response.getJSONObject("data");
                    // Both values are saved before success runs, so a retry passed in by getTerms
                    // reads the new credentials.
                    int deviceId = data.getInt("deviceId");
                    String token = data.getString("token");
                    // Save the device id
                    PrefUtils.setDeviceId(deviceId, ToolbarActivity.this);
                    // Save the token
                    PrefUtils.setToken(token, ToolbarActivity.this);
                    if (success != null)
                        success.run();
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse response = error.networkResponse;
                if(response != null && response.data != null){
                    String errorBody = new String(response.data);
                    // Handle what happens when the device is not found
                    try {
                        JSONObject originalDataObject = new JSONObject(errorBody);
                        // get throws JSONException when the body has no data key, and the catch
                        // below handles that.
                        JSONObject dataObject = (JSONObject)originalDataObject.get("data");
                        if (dataObject != null) {
                            String userMessage = dataObject.getString("userMessage");
                            if (userMessage != null) {
                                if (userMessage.equals("Device not found.")){
                                    // The re-registration passes null callbacks, so whoever called
                                    // this getDevice learns the outcome only through the failure
                                    // call below.
                                    getDevice(googlePlayerId, true, null, null);
                                }
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                error.printStackTrace();
                if (failure != null)
                    failure.run();
            }
        });

        // Add the request to the app's RequestQueue.
        ((QuizApplication) getApplication()).getRequestQueue().add(request);
    }

    /**
     * Fetches the terms of an API terms endpoint (path with its query) for the stored device.
     * Without a stored device, or when the API doesn't know it, a device is registered first and
     * the fetch runs again. A quiz term carries a difficulty, a feud term an avgRoundScore.
     */
    protected void getTerms(final String path, final Response.Listener<Term[]> success, final Runnable failure) {
        // The retry closure repeats the whole fetch with the same arguments. It is handed to
        // getDevice so that, once a device is registered, the fetch runs again with the new
        // credentials.
        final Runnable retry = () -> getTerms(path, success, failure);
        int deviceId = PrefUtils.getDeviceId(this);
        String token = PrefUtils.getToken(this);
        // A missing id or token triggers registration first. Because clearDevice is false, a
        // stored id with a missing token is still sent, together with an empty token.
        if (deviceId == -1 || token == null) {
            getDevice(null, false, retry, failure);
            return;
        }

        // The path must already contain a query string, because the credentials are appended with
        // &: a path ending in ?a=1 becomes ?a=1&deviceId=7&token=…. Only the token is URL-encoded;
        // the id is an int.
        String url = PrefUtils.getApiUrl(this) + path + "&deviceId=" + deviceId + "&token=" + Uri.encode(token);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, response -> {
            try {
                JSONArray termsArray = response.getJSONObject("data").getJSONArray("terms");
                Term[] terms = new Term[termsArray.length()];
                for (int i = 0; i < terms.length; i++) {
                    JSONObject term = termsArray.getJSONObject(i);
                    JSONArray suggestionsArray = term.getJSONArray("suggestions");
                    Suggestion[] suggestions = new Suggestion[suggestionsArray.length()];
                    for (int j = 0; j < suggestions.length; j++) {
                        JSONObject suggestion = suggestionsArray.getJSONObject(j);
                        suggestions[j] = new Suggestion(suggestion.getString("suggestionText"), suggestion.getInt("rank"));
                    }
                    // The presence of avgRoundScore picks the int overload for feud terms;
                    // otherwise difficulty is read as a double and narrowed to float. In both
                    // cases the fourth argument starts at 0.
                    terms[i] = term.has("avgRoundScore")
                            ? new Term(term.getInt("termId"), term.getString("termText"), term.getInt("avgRoundScore"), 0, suggestions)
                            : new Term(term.getInt("termId"), term.getString("termText"), (float) term.getDouble("difficulty"), 0, suggestions);
                }
                // An empty term list is treated as a failure, so success only ever receives at
                // least one term.
                if (terms.length == 0) {
                    failure.run();
                    return;
                }
                success.onResponse(terms);
            } catch (JSONException e) {
                // Any missing or mistyped field anywhere in the response fails the whole fetch,
                // and no partial result is returned.
                failure.run();
            }
        }, error -> {
            NetworkResponse response = error.networkResponse;
            try {
                // optString returns an empty string when userMessage is absent, so only an exact
                // "Device not found." message leads to re-registration.
                if (response != null && new JSONObject(new String(response.data)).getJSONObject("data")
                        .optString("userMessage").equals("Device not found.")) {
                    // clearDevice true forces a fresh registration. When it succeeds, retry runs
                    // the fetch again; when it fails, failure runs.
                    getDevice(null, true, retry, failure);
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Every other error, including a parse error in the error body, goes straight to
            // failure without a retry.
            failure.run();
        });

        ((QuizApplication) getApplication()).getRequestQueue().add(request);
    }
}
