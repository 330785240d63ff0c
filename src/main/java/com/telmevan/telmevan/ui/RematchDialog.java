/*
 * Dialog that runs a simulated rematch request on a main-thread Handler and then reports the
 * outcome to its host activity. onCreateDialog shows a contacting message and posts a status
 * update after 1500 ms. It then picks an outcome at random and posts either the accept task or the
 * reject task. On accept it waits a further 1500 ms, starts GameActivity in multiplayer mode and
 * tells the host true. On reject it tells the host false. onDismiss removes every pending task.
 */
package com.telmevan.telmevan.ui;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.pnikosis.materialishprogress.ProgressWheel;
import com.telmevan.telmevan.R;
import com.telmevan.telmevan.model.GameType;
import com.telmevan.telmevan.utils.Utils;

public class RematchDialog extends DialogFragment {

    private Activity mActivity;
    private TextView mMessageLabel;
    private ProgressWheel mProgressWheel;
    private Handler mHandler;
    private int mAvatarResourceId;
    private String mOpponentName;
    private int mOpponentDifficulty;

    public Runnable requestRematchTask = new Runnable() {
        @Override
        public void run() {
            mMessageLabel.setText("Requesting rematch...");
        }
    };

    public Runnable rematchAcceptedTask = new Runnable() {
        @Override
        public void run() {
            mMessageLabel.setText("Rematch accepted!");
            // The extra 1500 ms keeps the accepted message on screen before the game activity
            // opens.
            mHandler.postDelayed(startRematch, 1500);
        }
    };

    public Runnable rematchRejectedTask = new Runnable() {
        @Override
        public void run() {
            // The dialog stays open with the wheel hidden, and its negative button, relabeled Ok,
            // still only dismisses it. The host activity must implement RematchListener, or the
            // cast throws ClassCastException.
            mMessageLabel.setText("Rematch rejected.");
            mProgressWheel.setVisibility(View.GONE);
            ((AlertDialog)getDialog()).getButton(Dialog.BUTTON_NEGATIVE).setText("Ok");
            ((RematchListener) mActivity).onFinishRematchRequest(false);
        }
    };

    public Runnable startRematch = new Runnable() {
        @Override
        public void run() {
            // The extras repeat the stored opponent values and add a fixed count of 10 questions
            // and GameType.MULTI by name. The bundle gives the launch custom enter and exit
            // animations.
            Intent startIntent = new Intent(mActivity, GameActivity.class);
            startIntent.putExtra("questionCount", 10);
            startIntent.putExtra("opponentName", mOpponentName);
            startIntent.putExtra("opponentAvatarResourceId", mAvatarResourceId);
            startIntent.putExtra("opponentDifficulty", mOpponentDifficulty);
            startIntent.putExtra("gameType", GameType.MULTI.name());
            Bundle bundle  = ActivityOptions.makeCustomAnimation(mActivity, R.anim.slide_in_up, R.anim.hold).toBundle();
            mActivity.startActivity(startIntent, bundle);
            ((RematchListener) mActivity).onFinishRematchRequest(true);
            // The host is notified before dismissal. Dismissing then runs onDismiss, which clears
            // any tasks still queued.
            getDialog().dismiss();
        }
    };

    public interface RematchListener {
        /**
         * Receives true when the game was started and false on rejection. Pressing Cancel never
         * calls it.
         */
        void onFinishRematchRequest(Boolean started);
    }

    /**
     * The values go into the arguments bundle so they survive recreation of the fragment, and
     * onCreateDialog reads them back.
     */
    static RematchDialog newInstance(String opponentName, int avatarResourceId, int opponentDifficulty) {
        RematchDialog dialog = new RematchDialog();
        Bundle args = new Bundle();
        args.putString("opponentName", opponentName);
        args.putInt("opponentAvatarResourceId", avatarResourceId);
        args.putInt("opponentDifficulty", opponentDifficulty);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // If a key is missing, these fall back to "Unknown" and 0.
        mOpponentName = getArguments().getString("opponentName", "Unknown");
        mAvatarResourceId = getArguments().getInt("opponentAvatarResourceId", 0);
        mOpponentDifficulty = getArguments().getInt("opponentDifficulty", 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                    }
                });
        LayoutInflater inflater = mActivity.getLayoutInflater();
        View viewInflated = inflater.inflate(R.layout.fragment_rematch_dialog, null);
        mMessageLabel = viewInflated.findViewById(R.id.lblMessage);
        mProgressWheel = viewInflated.findViewById(R.id.progress_wheel);
        // The no-argument Handler binds to the looper of the creating thread, so every posted task
        // updates views on that thread.
        mHandler = new Handler();
        builder.setView(viewInflated);
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button buttonNegative = ((AlertDialog)dialog).getButton(Dialog.BUTTON_NEGATIVE);
                buttonNegative.setTextColor(ContextCompat.getColor(mActivity, R.color.wrong_label));
                buttonNegative.invalidate();
            }
        });
        mMessageLabel.setText ("Contacting " + mOpponentName + "...");
        mHandler.postDelayed (requestRematchTask, 1500);
        // The accept path is taken when randInt returns 2 or more, and the reject path otherwise.
        // Whichever task is chosen is posted with a delay drawn from randInt(3000, 4000) ms.
        if (Utils.randInt(1, 3) >= 2) {
            mHandler.postDelayed (rematchAcceptedTask, Utils.randInt (3000, 4000));
        } else {
            mHandler.postDelayed (rematchRejectedTask, Utils.randInt(3000, 4000));
        }
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Setting the handler to null makes a later dismissal skip this block. The removals stop
        // tasks from touching views after the dialog is gone.
        if (mHandler != null) {
            mHandler.removeCallbacks(requestRematchTask);
            mHandler.removeCallbacks(rematchAcceptedTask);
            mHandler.removeCallbacks(rematchRejectedTask);
            mHandler.removeCallbacks(startRematch);
            mHandler.removeMessages(0);
            mHandler = null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mActivity is set only when the context is an Activity. onCreateDialog and every task
        // depend on it.
        if (context instanceof Activity){
            mActivity=(Activity) context;
        }
    }
}
