/*
 * Home menu whose buttons open the feud category sheet, the new quiz game dialog, leaderboards,
 * achievements and ad removal, mostly by calling MainActivity through a cast of the host. The
 * fragment is retained across configuration changes. When the host forwards a change, the layout
 * is inflated again into the existing root and setListeners wires the new buttons.
 */
package com.telmevan.telmevan.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import com.telmevan.telmevan.R;
import com.telmevan.telmevan.utils.PrefUtils;

import mehdi.sakout.fancybuttons.FancyButton;

public class HomeFragment extends Fragment  {

    protected Activity mActivity;
    /**
     * Kept as a field, unlike the other buttons, so setRemoveAdsVisible can reach it later.
     */
    private FancyButton mBtnRemoveAds;

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    public HomeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained fragment outlives activity recreation, and onAttach refreshes mActivity for
        // the new activity.
        setRetainInstance(true);
        // onAttach runs before onCreate, so mActivity is set here. ADJUST_PAN pans the window
        // instead of resizing it when the keyboard opens.
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_home, container, false);

        mBtnRemoveAds = view.findViewById(R.id.btnRemoveAds);

        mActivity.setTitle("");

        // On the first launch the count is 1 and the button is not shown here. From the second
        // launch on, it is shown if MainActivity reports it visible.
        if (((MainActivity)mActivity).getRemoveAdsVisible() && PrefUtils.getAppLaunchCount(mActivity) > 1) {
            mBtnRemoveAds.setVisibility(View.VISIBLE);
        }
        setListeners(view);

        return view;
    }

    /**
     * Only reached when the activity handles the configuration change itself instead of being
     * recreated.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (getView() != null) {
            final LayoutInflater inflater = LayoutInflater.from(getActivity());
            populateViewForOrientation(inflater, (ViewGroup) getView());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void populateViewForOrientation(LayoutInflater inflater, ViewGroup viewGroup) {

        // Inflating with the root attaches the new layout to it and returns that root, so
        // setListeners searches the new buttons.
        viewGroup.removeAllViewsInLayout();
        final View subview = inflater.inflate(R.layout.fragment_home, viewGroup);

        setListeners(subview);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity){
            mActivity = (Activity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void setListeners(View view) {
        FancyButton btnPlayFeud = view.findViewById(R.id.btnPlayFeud);
        FancyButton btnPlayQuiz = view.findViewById(R.id.btnPlayQuiz);
        FancyButton btnLeaderboards = view.findViewById(R.id.btnLeaderboards);
        FancyButton btnAchievements = view.findViewById(R.id.btnAchievements);

        // Keeps each button's typeface family and only makes it bold.
        btnPlayFeud.getTextViewObject().setTypeface(btnPlayFeud.getTextViewObject().getTypeface(), Typeface.BOLD);
        btnPlayQuiz.getTextViewObject().setTypeface(btnPlayQuiz.getTextViewObject().getTypeface(), Typeface.BOLD);
        btnLeaderboards.getTextViewObject().setTypeface(btnLeaderboards.getTextViewObject().getTypeface(), Typeface.BOLD);
        btnAchievements.getTextViewObject().setTypeface(btnAchievements.getTextViewObject().getTypeface(), Typeface.BOLD);

        btnPlayFeud.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // true opens the sheet in feud mode with its five category buttons.
                ActionBottomSheetDialog bottomFragment = ActionBottomSheetDialog.newInstance(true);
                bottomFragment.show(getFragmentManager(), ActionBottomSheetDialog.TAG);
            }
        });

        btnPlayQuiz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNewQuizGameDialog();
            }
        });

        btnLeaderboards.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)mActivity).showLeaderboards();
            }
        });

        btnAchievements.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)mActivity).showAchievements();
            }
        });

        mBtnRemoveAds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)mActivity).removeAds();
            }
        });
    }

    private void startNewFeudGame() {
        ((MainActivity) mActivity).startNewFeudGame();
    }

    private void showNewQuizGameDialog() {
        ((MainActivity) mActivity).showNewQuizGameDialog();
    }

    /**
     * The null check covers calls made before onCreateView. Hiding uses INVISIBLE, which keeps the
     * button's space.
     */
    public void setRemoveAdsVisible(boolean visible) {
        if (mBtnRemoveAds != null) mBtnRemoveAds.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }
}
