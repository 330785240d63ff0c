/*
 * Shows every avatar in a grid so the player can pick one. onCreateView loads two typed arrays of
 * drawable ids and the saved avatar id, then starts AvatarsTask. The task decodes, scales and
 * shuffles the images off the main thread, then installs the adapter and click handler and hides
 * the progress wheel. A pick saves the avatar through PrefUtils and dismisses. If the dialog was
 * opened as not dismissible, onDismiss then reopens MainActivity's new quiz game dialog. The
 * avatar list and current id are static, shared with the static adapter, and released in
 * onDestroyView.
 */
package com.telmevan.telmevan.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.makeramen.roundedimageview.RoundedImageView;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.telmevan.telmevan.R;
import com.telmevan.telmevan.utils.PrefUtils;
import com.telmevan.telmevan.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AvatarDialog extends DialogFragment {

    private GridView mGridViewAvatars;
    private int mAvatarWidthHeight;
    private TypedArray mMaleAvatars;
    private TypedArray mFemaleAvatars;
    protected Activity mActivity;
    /**
     * When false, back and outside touches cannot cancel the dialog, so picking an avatar is what
     * closes it.
     */
    private boolean mAllowDismiss;
    private ProgressWheel mWheel;

    /**
     * Static so the static adapter and task can reach it. A single list is shared by all instances
     * and is set to null in onDestroyView.
     */
    private static List<Avatar> mAvatars;
    /**
     * Resource id of the saved avatar; getView compares each avatar against it to choose the
     * border.
     */
    private static int mCurrentAvatarResourceId;

    public AvatarDialog() {
    }

    static AvatarDialog newInstance(Boolean allowDismiss) {
        final AvatarDialog fragment = new AvatarDialog();
        final Bundle args = new Bundle();
        args.putBoolean("allowDismiss", allowDismiss);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_avatar, container, false);
        if (getArguments() != null) {
            mAllowDismiss = getArguments().getBoolean("allowDismiss");
        } else {
            mAllowDismiss = false;
        }
        setCancelable(mAllowDismiss);

        // getDimension gives pixels for the current density. The cast truncates it, and the value
        // serves as both width and height of every scaled bitmap.
        mAvatarWidthHeight = (int) getResources().getDimension(R.dimen.avatar_dialog_avatar_size);
        mGridViewAvatars = view.findViewById(R.id.gvAvatars);
        mWheel = view.findViewById(R.id.progress_wheel);
        // Typed arrays must be recycled after use, and onDestroyView does this. The background
        // task reads them until then.
        mMaleAvatars = getResources().obtainTypedArray(R.array.male_avatar_ids);
        mFemaleAvatars = getResources().obtainTypedArray(R.array.female_avatar_ids);
        mCurrentAvatarResourceId = PrefUtils.getAvatarResourceId(getContext());
        // start building the avatars on a background thread
        new AvatarsTask(this).execute();

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        if (dialog.getWindow() != null) {
            // requestFeature only works before content is added to the window. onCreateDialog runs
            // before the fragment view is placed in the dialog, so the title bar is removed here.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        return dialog;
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

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (mActivity != null) {
            // A non-dismissible dialog reopens MainActivity's new quiz game dialog when closed;
            // the cast requires the host to be MainActivity.
            if (!mAllowDismiss) {
                // show the new quiz game dialog again
                ((MainActivity) mActivity).showNewQuizGameDialog();
            }

            if (mActivity instanceof DialogInterface.OnDismissListener) {
                ((DialogInterface.OnDismissListener) mActivity).onDismiss(dialog);
            }
        }
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        if (mMaleAvatars != null) {
            mMaleAvatars.recycle();
        }
        if (mFemaleAvatars != null) {
            mFemaleAvatars.recycle();
        }

        // Each bitmap is recycled and the list nulled, so the adapter returns early instead of
        // drawing recycled bitmaps.
        if (mAvatars != null) {
            for (int i = 0; i < mAvatars.size(); i++) {
                if (!mAvatars.get(i).getBitmap().isRecycled()) {
                    mAvatars.get(i).getBitmap().recycle();
                }
            }
            mAvatars = null;
        }
    }

    /**
     * getView inflates R.layout.avatar itself, so 0 is passed as the layout resource. Items come
     * from the static mAvatars, which onPostExecute sets to the same list this adapter wraps.
     */
    private static class AvatarList extends ArrayAdapter<Avatar> {
        private final Activity context;

        AvatarList(Activity context, ArrayList<Avatar> list) {
            super(context, 0, list);
            this.context = context;
        }


        @Override
        public View getView(int position, View view, ViewGroup parent) {

            if (mAvatars == null) {
                return view;
            }

            final Avatar avatar = mAvatars.get(position);

            final ViewHolder holder;
            // The grid reuses views. A new one keeps a ViewHolder in its tag, so later binds skip
            // findViewById.
            if (view == null) {
                final LayoutInflater inflater = context.getLayoutInflater();
                view = inflater.inflate(R.layout.avatar, parent, false);
                holder = new ViewHolder();
                holder.avatarImage = view.findViewById(R.id.avatar_image);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            holder.avatarImage.setImageBitmap(avatar.getBitmap());

            // The saved avatar gets a 4 dp correct_label border and every other one a 2 dp
            // default_text border. Both branches set the border because reused views keep their
            // old values.
            if (mCurrentAvatarResourceId == avatar.getResourceId()) {
                holder.avatarImage.setBorderColor(ContextCompat.getColor(getContext(), R.color.correct_label));
                holder.avatarImage.setBorderWidth(Utils.convertDpToPixel(4, getContext()));
            } else {
                holder.avatarImage.setBorderColor(ContextCompat.getColor(getContext(), R.color.default_text));
                holder.avatarImage.setBorderWidth(Utils.convertDpToPixel(2, getContext()));
            }

            return view;
        }

        class ViewHolder {
            private RoundedImageView avatarImage;
        }
    }

    /**
     * Pairs a scaled bitmap with the drawable id it came from, and that id is what a pick saves.
     */
    private static class Avatar {
        private Bitmap bitmap;
        private int resourceId;

        public Avatar(Bitmap bitmap, int resourceId) {
            this.bitmap = bitmap;
            this.resourceId = resourceId;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public int getResourceId() {
            return resourceId;
        }
    }

    public static class AvatarsTask extends AsyncTask<Void, Void, ArrayList<Avatar>> {

        /**
         * A weak reference keeps a still-running task from holding a closed dialog in memory.
         */
        private WeakReference<AvatarDialog> dialogReference;

        // only retain a weak reference to the fragment
        AvatarsTask(AvatarDialog dialog) {
            dialogReference = new WeakReference<>(dialog);
        }

        @Override
        protected ArrayList<Avatar> doInBackground(Void... params) {

            Bitmap scaled;
            Bitmap src;

            try {
                final AvatarDialog dialog = dialogReference.get();
                // Returns null when the fragment is gone or being removed, before touching its
                // resources.
                if (dialog == null || dialog.isRemoving()) return null;
                if (!dialog.isAdded()) return null;

                // create a list of Avatars (bitmap (scaled), avatar id)
                final ArrayList<Avatar> avatars = new ArrayList<>(dialog.mMaleAvatars.length() + dialog.mFemaleAvatars.length());

                // build the male avatars
                for (int i = 0; i < dialog.mMaleAvatars.length(); i++) {
                    // Each drawable is decoded at its own size and scaled to a mAvatarWidthHeight
                    // square with filtering, so all avatars fill equal grid cells.
                    int id = dialog.mMaleAvatars.getResourceId(i, 0);
                    src = BitmapFactory.decodeResource(dialog.getResources(), dialog.mMaleAvatars.getResourceId(i, 0));
                    scaled = Bitmap.createScaledBitmap(src, dialog.mAvatarWidthHeight, dialog.mAvatarWidthHeight, true);
                    avatars.add(new Avatar(scaled, id));
                }

                // build the female avatars
                for (int i = 0; i < dialog.mFemaleAvatars.length(); i++) {
                    int id = dialog.mFemaleAvatars.getResourceId(i, 0);
                    src = BitmapFactory.decodeResource(dialog.getResources(), dialog.mFemaleAvatars.getResourceId(i, 0));
                    scaled = Bitmap.createScaledBitmap(src, dialog.mAvatarWidthHeight, dialog.mAvatarWidthHeight, true);
                    avatars.add(new Avatar(scaled, id));
                }

                // shuffle them
                Collections.shuffle(avatars);
                // The shuffle happens on every run, so the grid order changes each time the dialog
                // opens.
                return avatars;

            } catch (Exception e) {
                // Any failure yields null. onPostExecute then leaves the grid empty and the
                // progress wheel showing.
                return null;
            }
        }

        @Override
        protected void onPostExecute(final ArrayList<Avatar> avatars) {
            final AvatarDialog dialog = dialogReference.get();
            // Checked again on the main thread, since the dialog may have closed while the bitmaps
            // were being built.
            if (dialog == null || dialog.isRemoving() ||
                    !dialog.isAdded()) {
                return;
            }

            if (avatars != null) {
                mAvatars = avatars;
                final AvatarList avatarList = new AvatarList(dialog.mActivity, avatars);
                dialog.mGridViewAvatars.setAdapter(avatarList);
                dialog.mGridViewAvatars.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (dialog.mActivity != null && mAvatars != null) {
                            // Saves the drawable's resource entry name rather than its numeric id.
                            PrefUtils.setAvatar(dialog.mActivity, dialog.mActivity.getResources().getResourceEntryName(mAvatars.get(position).getResourceId()));
                        }
                        // Dismissing runs onDismiss, which may reopen the quiz dialog and notifies
                        // the host.
                        if (dialog.getDialog() != null) {
                            dialog.getDialog().dismiss();
                        }
                    }
                });
                // INVISIBLE hides the wheel but keeps its layout space.
                dialog.mWheel.setVisibility(View.INVISIBLE);
            }
        }
    }
}
