/*
 * Builds the settings screen: a notifications row that toggles the normal-notifications flag in
 * AppPrefs, rows that open the background and language pickers through AppSetup, and a privacy
 * policy link. The fields hold views looked up once in onCreateView, and updateNotifications must
 * run after that lookup because it writes to the status text and the checkbox. Each tap on the
 * notifications row reads the stored flag, flips it, updates the text and checkbox to match, and
 * confirms with a snackbar.
 */
package com.galrilio.egyptianseries2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galrilio.egyptianseries2.R;
import com.galrilio.egyptianseries2.activities.HomeActivity;
import com.galrilio.egyptianseries2.helpers.AppSetup;
import com.galrilio.egyptianseries2.library.AppPrefs;
import com.galrilio.egyptianseries2.library.SnackbarHelper;

public class SettingsFragment extends Fragment {

    private LinearLayout root;
    private FrameLayout notificationsRow, backgroundRow, languageRow, privacyRow;
    private TextView notificationsStatus;
    private CheckBox notificationsCheck;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        root=view.findViewById(R.id.root_layout);
        notificationsRow=view.findViewById(R.id.notifications_FrameLayout);
        privacyRow=view.findViewById(R.id.privacy_policy_FrameLayout);
        notificationsStatus=view.findViewById(R.id.notifications_status_TextView);
        notificationsCheck=view.findViewById(R.id.notifications_checkBox);
        backgroundRow = view.findViewById(R.id.background_FrameLayout);
        languageRow = view.findViewById(R.id.language_FrameLayout);

        updateNotifications();
        setupBackground();
        setupLanguage();
        setupPrivacy();
        return view;
    }

    private void setupBackground() {
        backgroundRow.setOnClickListener(v -> AppSetup.openBackground(getContext()));
    }

    private void setupLanguage() {
        languageRow.setOnClickListener(v -> AppSetup.openLanguage(getContext(), getActivity()));
    }

    @Override
    public void onResume() {
        super.onResume();

        if(getContext()!=null)
            HomeActivity.getInstance().setActionBarTitle(getContext().getResources().getString(R.string.drawer_item_Settings));
    }

    public void updateNotifications()
    {
        // Without a context, neither the initial state nor the click listener is set, so the row
        // does nothing.
        if(getContext()!=null)
        {
            // The status text and checkbox start from the stored flag each time the view is built.
            if(AppPrefs.isNormalNotifications(getContext()))
            {
                notificationsStatus.setText( getResources().getString(R.string.message_Enabled));
                notificationsCheck.setChecked(true);
            }
            else
            {
                notificationsStatus.setText( getResources().getString(R.string.message_Disabled));
                notificationsCheck.setChecked(false);
            }

            notificationsRow.setOnClickListener(v -> {
                // The flag is read fresh from AppPrefs on every tap rather than taken from the
                // checkbox, so the toggle follows the stored value even if it was changed
                // elsewhere.
                if(AppPrefs.isNormalNotifications(getContext()))
                {
                    AppPrefs.setNormalNotifications(getContext(), false);
                    notificationsStatus.setText( getResources().getString(R.string.message_Disabled));
                    notificationsCheck.setChecked(false);
                    new SnackbarHelper(root, getResources().getString(R.string.message_Notifications_disabled), getActivity());
                }
                else
                {
                    AppPrefs.setNormalNotifications(getContext(), true);
                    notificationsStatus.setText( getResources().getString(R.string.message_Enabled));
                    notificationsCheck.setChecked(true);
                    new SnackbarHelper(root, getResources().getString(R.string.message_Notifications_enabled), getActivity());
                }

            });
        }

    }

    public void setupPrivacy() {
        // The policy address is fixed and is passed with the context current at tap time.
        privacyRow.setOnClickListener(v -> AppSetup.openUrl(getContext(), "http://policy.example/PrivacyPolicy/privacypolicy_dramaliveseries.htm"));
    }
}
