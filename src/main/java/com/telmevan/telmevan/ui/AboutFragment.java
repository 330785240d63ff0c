/*
 * Fills the about screen: it sets the activity title, shows the installed version name and the
 * contact address, and makes a tap on the address open an email to it.
 */
package com.telmevan.telmevan.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telmevan.telmevan.R;
import com.telmevan.telmevan.model.Constants;

/**
 * Shows the app's name, version and contact address. Tapping the address starts an email to it.
 */
public class AboutFragment extends Fragment {

    public AboutFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_about, container, false);

        // The title belongs to the hosting activity, so showing this fragment retitles the whole
        // screen.
        getActivity().setTitle(R.string.nav_about);

        TextView versionLabel = view.findViewById(R.id.about_version);
        // The version comes from the package manager's record for this app's own package name.
        try {
            String versionName = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName;
            versionLabel.setText(getString(R.string.about_version, versionName));
        } catch (PackageManager.NameNotFoundException e) {
            // On failure the version label keeps the text from the layout.
            e.printStackTrace();
        }

        TextView emailLabel = view.findViewById(R.id.about_email);
        emailLabel.setText(Constants.CONTACT_EMAIL);
        emailLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a mailto URI offers only apps that handle mailto, with the
                // address filled in.
                startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Constants.CONTACT_EMAIL)));
            }
        });

        return view;
    }
}
