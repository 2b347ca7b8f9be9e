/*
 * Shows one switch tied to the "EXTRA_OPTION_NOTIFICATION" setting, with an optional toolbar that
 * has a back arrow. newInstance stores the toolbar choice in the fragment arguments, and
 * onViewCreated reads it back to either wire the back arrow or hide the toolbar. The switch starts
 * from the stored value. Each toggle writes the new value to SettingsStore and then calls
 * WeatherService.updateNotification, which reads that value back to decide whether to post or
 * cancel the ongoing notification.
 */
package com.dallavan.weatherapp.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.dallavan.weatherapp.services.WeatherService;
import com.dallavan.weatherapp.utils.SettingsStore;
import com.weatherteam.weather.forecast.radar.widgets.R;

/**
 * The switch for the ongoing notification with the current location's weather. Shown on its own
 * (with a toolbar) or as a tab of WidgetsFragment (without).
 */
public class NotificationSettingFragment extends BaseFragment {

    /**
     * Argument key written by newInstance and read in onViewCreated; if it is absent, the toolbar
     * stays hidden.
     */
    private static final String ARG_SHOW_TOOLBAR = "show_toolbar";

    public static NotificationSettingFragment newInstance(boolean showToolbar) {
        NotificationSettingFragment fragment = new NotificationSettingFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_SHOW_TOOLBAR, showToolbar);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_notification_setting, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        // Missing arguments count as false, so a fragment built without newInstance hides the
        // toolbar instead of failing.
        if (getArguments() != null && getArguments().getBoolean(ARG_SHOW_TOOLBAR)) {
            toolbar.setNavigationIcon(R.drawable.ic_back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                }
            });
        } else {
            toolbar.setVisibility(View.GONE);
        }

        SwitchCompat notificationSwitch = view.findViewById(R.id.switch_notification);
        // The switch is seeded, defaulting to off, before the listener is attached, so this
        // initial setChecked neither writes the setting back nor touches the notification.
        notificationSwitch.setChecked(SettingsStore.getInstance().getBoolean("EXTRA_OPTION_NOTIFICATION", false));
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The value must be stored before updateNotification runs, because that method
                // reads the setting from SettingsStore rather than taking it as a parameter.
                SettingsStore.getInstance().putBoolean("EXTRA_OPTION_NOTIFICATION", isChecked);
                WeatherService.updateNotification(activity);
            }
        });
    }
}
