/*
 * Binds each warning setting straight to SettingsStore: views are filled from stored values and
 * every change is written back at once, with no save step. The master switch and the three rows
 * share one pattern, and row i takes its view id, title, keys and default from index i of five
 * parallel arrays, so those arrays must keep the same length and order.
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
import android.widget.SeekBar;
import android.widget.TextView;

import com.dallavan.weatherapp.utils.SettingsStore;
import com.dallavan.weatherapp.utils.WeatherUtils;
import com.weatherteam.weather.forecast.radar.widgets.R;

/**
 * Settings of the temperature warnings WeatherFragment shows: a master switch and, for the coat,
 * low and high warnings, a switch and a threshold in °C.
 */
public class FeatureSettingFragment extends BaseFragment {

    /**
     * Thresholds run from MIN_TEMP to MIN_TEMP + SEEK_MAX °C.
     */
    private static final int MIN_TEMP = -40;
    /**
     * With MIN_TEMP this gives -40 to 50 °C; the stored value is the temperature itself, not the
     * progress.
     */
    private static final int SEEK_MAX = 90;

    private static final int[] ROW_IDS = {R.id.row_coat, R.id.row_low_temp, R.id.row_high_temp};
    private static final int[] ROW_TITLES = {R.string.ui_warning_coat, R.string.ui_warning_low_temp, R.string.ui_warning_high_temp};
    private static final String[] ENABLE_KEYS = {"enable_coat", "enable_low_temp", "enable_high_temp"};
    private static final String[] VALUE_KEYS = {"value_coat_temp", "value_low_temp", "value_high_temp"};
    /**
     * The default coat threshold of 16 °C shows as progress 56.
     */
    private static final int[] DEFAULT_VALUES = {16, 0, 35};

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_feature_setting, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final SettingsStore settings = SettingsStore.getInstance();

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        // The master switch defaults to on, like each row's switch.
        bindSwitch(view.findViewById(R.id.switch_enable_warning), "enable_warning", true);

        for (int i = 0; i < ROW_IDS.length; i++) {
            View row = view.findViewById(ROW_IDS[i]);
            ((TextView) row.findViewById(R.id.tv_warning_title)).setText(ROW_TITLES[i]);
            bindSwitch(row.findViewById(R.id.switch_warning), ENABLE_KEYS[i], true);

            // Copied into finals so the anonymous listener captures this row's key and label, not
            // the loop index.
            final String valueKey = VALUE_KEYS[i];
            final TextView valueView = row.findViewById(R.id.tv_warning_value);
            SeekBar seekBar = row.findViewById(R.id.seek_warning);
            seekBar.setMax(SEEK_MAX);
            int value = settings.getInt(valueKey, DEFAULT_VALUES[i]);
            // The progress is set before the listener is attached, so filling the bar does not
            // write the stored value back.
            seekBar.setProgress(value - MIN_TEMP);
            valueView.setText(WeatherUtils.formatTemp(value));
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Each progress change is saved right away, whether or not it came from the
                    // user; progress 30 stores -10.
                    int temp = progress + MIN_TEMP;
                    valueView.setText(WeatherUtils.formatTemp(temp));
                    settings.putInt(valueKey, temp);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
    }

    private void bindSwitch(SwitchCompat switchView, final String key, boolean defaultValue) {
        // The checked state is set before the listener, so setup does not trigger a write; after
        // that each toggle is stored under key.
        switchView.setChecked(SettingsStore.getInstance().getBoolean(key, defaultValue));
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsStore.getInstance().putBoolean(key, isChecked);
            }
        });
    }
}
