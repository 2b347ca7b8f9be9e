/*
 * Shows a two-column grid of widget previews and, when one is picked, asks the launcher to pin the
 * matching widget provider. The adapter reports a position, and onWidgetSelected looks that
 * position up in widgetClasses, so the adapter's item order must match this array. Where pinning
 * is unavailable, a guide fragment is added on top and put on the back stack instead.
 */
package com.dallavan.weatherapp.fragments;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dallavan.weatherapp.adapters.WidgetAdapter;
import com.dallavan.weatherapp.widgets.WeatherWidget4x1;
import com.dallavan.weatherapp.widgets.WeatherWidget4x2;
import com.dallavan.weatherapp.widgets.WeatherWidget4x3;
import com.dallavan.weatherapp.widgets.WeatherWidget4x4;
import com.dallavan.weatherapp.widgets.WeatherWidgetBg1;
import com.dallavan.weatherapp.widgets.WeatherWidgetBg2;
import com.dallavan.weatherapp.widgets.WeatherWidgetDaily;
import com.dallavan.weatherapp.widgets.WeatherWidgetHourly;
import com.weatherteam.weather.forecast.radar.widgets.R;

public class WidgetPickerFragment extends Fragment implements WidgetAdapter.OnWidgetClickListener {

    /**
     * Indexed by adapter position; a position past the end throws ArrayIndexOutOfBoundsException.
     */
    private Class<?>[] widgetClasses = {
            WeatherWidget4x1.class,
            WeatherWidget4x2.class,
            WeatherWidgetHourly.class,
            WeatherWidgetDaily.class,
            WeatherWidget4x3.class,
            WeatherWidget4x4.class,
            WeatherWidgetBg1.class,
            WeatherWidgetBg2.class,
    };

    @Override
    public @Nullable
    View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_widgets, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fragment itself is the click listener, so taps on grid items arrive in
        // onWidgetSelected.
        WidgetAdapter adapter = new WidgetAdapter(getActivity(), this);
        RecyclerView recyclerView = view.findViewById(R.id.rv_widgets);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onWidgetSelected(int position) {
        // requestPinAppWidget exists only from API 26, and the launcher must also report support.
        // The version check comes first, so older devices never reach the support call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && AppWidgetManager.getInstance(getContext()).isRequestPinAppWidgetSupported()) {
            ComponentName myProvider = new ComponentName(requireActivity(), widgetClasses[position]);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getContext());
            // Passes empty extras and no success callback, so the outcome of pinning is not
            // reported back here.
            appWidgetManager.requestPinAppWidget(myProvider, new Bundle(), null);
        } else {
            // pinning not supported: show the manual guide instead
            requireActivity().getSupportFragmentManager().beginTransaction()
                    .add(R.id.container_view, new WidgetGuideFragment())
                    .addToBackStack(null)
                    .commit();
        }
    }

}
