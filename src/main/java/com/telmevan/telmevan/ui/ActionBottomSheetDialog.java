/*
 * Bottom sheet where the player picks what to play: in feud mode five buttons each start
 * FeudActivity with a category id, otherwise three buttons start GameActivity with a quiz game
 * type. newInstance puts the mode in the fragment arguments. onCreateView reads it to choose the
 * layout, and onViewCreated uses the same flag to choose which listeners to attach, so the two
 * steps always agree. The activity captured in onAttach launches the game, then the sheet
 * dismisses itself.
 */
package com.telmevan.telmevan.ui;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.telmevan.telmevan.R;
import com.telmevan.telmevan.model.Category;
import com.telmevan.telmevan.model.GameType;

public class ActionBottomSheetDialog extends BottomSheetDialogFragment {

    /**
     * Tag the sheet is shown under; HomeFragment uses it when opening the sheet in feud mode.
     */
    static final String TAG = "ActionBottomDialog";
    private Activity mActivity;
    /**
     * onCreateView assigns this on every creation, so the default of true never picks the layout.
     */
    private boolean mIsFeud = true;

    public ActionBottomSheetDialog() {
    }

    /**
     * The mode goes in the arguments Bundle, not a field, so it survives when the system recreates
     * the fragment through the empty constructor.
     */
    public static ActionBottomSheetDialog newInstance(boolean isFeud) {
        final ActionBottomSheetDialog fragment = new ActionBottomSheetDialog();
        final Bundle args = new Bundle();
        args.putBoolean("isFeud", isFeud);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // Without arguments the sheet falls back to quiz mode.
        if (getArguments() != null) {
            mIsFeud = getArguments().getBoolean("isFeud");
        } else {
            mIsFeud = false;
        }

        if (mIsFeud) {
            return inflater.inflate(R.layout.bottom_sheet_feud, container, false);
        } else {
            return inflater.inflate(R.layout.bottom_sheet_quiz, container, false);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // design_bottom_sheet is the Material library's frame around the sheet content. It
                // is looked up once the dialog is shown, and STATE_EXPANDED opens the sheet at
                // full height instead of its peek height.
                FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both layouts use the same buttonCategory ids, and quiz mode wires only the first three.
        if (mIsFeud) {
            view.findViewById(R.id.buttonCategory1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startFeudGame(Category.ALL.getId());
                }
            });
            view.findViewById(R.id.buttonCategory2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startFeudGame(Category.QUESTIONS.getId());
                }
            });
            view.findViewById(R.id.buttonCategory3).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startFeudGame(Category.CULTURE.getId());
                }
            });
            view.findViewById(R.id.buttonCategory4).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startFeudGame(Category.NAMES.getId());
                }
            });
            view.findViewById(R.id.buttonCategory5).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startFeudGame(Category.STATEMENTS.getId());
                }
            });
        } else {
            view.findViewById(R.id.buttonCategory1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startQuizGame(GameType.NORMAL);
                }
            });
            view.findViewById(R.id.buttonCategory2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startQuizGame(GameType.MULTI);
                }
            });
            view.findViewById(R.id.buttonCategory3).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startQuizGame(GameType.SURVIVAL);
                }
            });
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // mActivity stays null if the context is not an Activity, and both start methods use it to
        // build the Intent and launch.
        if (context instanceof Activity){
            mActivity = (Activity) context;
        }
    }

    /**
     * The target receives the game type as the enum name string under gameType and the category id
     * as an int under categoryId.
     */
    private void startFeudGame(int category) {
        final Intent intent = new Intent(mActivity, FeudActivity.class);
        intent.putExtra("gameType", GameType.FEUD.name());
        intent.putExtra("categoryId", category);

        // The new screen slides in from below while the current one plays the hold animation.
        final ActivityOptions options = ActivityOptions.makeCustomAnimation(mActivity, R.anim.slide_in_up, R.anim.hold);
        mActivity.startActivity(intent, options.toBundle());
        // Because the sheet dismisses after launching, it is gone when the player comes back from
        // the game.
        dismiss();
    }

    /**
     * Same launch as startFeudGame but with no category, only the gameType extra, e.g. "SURVIVAL"
     * for the third button.
     */
    private void startQuizGame(GameType gameType) {
        final Intent intent = new Intent(mActivity, GameActivity.class);
        intent.putExtra("gameType", gameType.name());

        final ActivityOptions options = ActivityOptions.makeCustomAnimation(mActivity, R.anim.slide_in_up, R.anim.hold);
        mActivity.startActivity(intent, options.toBundle());
        dismiss();
    }
}
