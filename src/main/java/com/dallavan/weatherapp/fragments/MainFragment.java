package com.dallavan.weatherapp.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dallavan.weatherapp.MainActivity;
import com.dallavan.weatherapp.data.LocationManager;
import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.dallavan.weatherapp.utils.IconCache;
import com.dallavan.weatherapp.utils.SettingsStore;
import com.weatherteam.weather.forecast.radar.widgets.R;

import java.util.ArrayList;

/**
 * Home screen: a pager with one WeatherFragment per saved location (page 0 is the device's current
 * location) under a bar showing the shown location's name and a button that opens the drawer.
 */
public class MainFragment extends BaseFragment {

    private ViewPager viewPager;
    private LocationPagerAdapter pagerAdapter;
    private TextView locationNameView;

    /**
     * The store hands out a fresh list each time, so the pager only sees a new count after
     * notifyDataSetChanged.
     */
    private ArrayList<ItemWeatherLocation> locations = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        locations = readLocations();

        locationNameView = view.findViewById(R.id.tv_location_name);
        view.findViewById(R.id.btn_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) activity).openDrawer();
            }
        });

        viewPager = view.findViewById(R.id.pager_locations);
        pagerAdapter = new LocationPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showLocationName();
                // The background follows the shown page, once that page has loaded its weather.
                WeatherFragment page = getCurrentPage();
                if (page != null && IconCache.iconUrls.get(position) != null) {
                    page.updateBackgroundIcon();
                }
            }
        });
        showLocationName();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Locations may have been added or removed in WEditLocationActivity.
        if (pagerAdapter != null) {
            rebuildPagesIfChanged();
        }
        // Listening before the store is read, so a name the service stores in between is not missed.
        SettingsStore.getInstance().registerListener(locationsListener);
        showLocationName();
    }

    @Override
    public void onPause() {
        SettingsStore.getInstance().unregisterListener(locationsListener);
        super.onPause();
    }

    /**
     * The service names location 0 once the server has answered for its fix.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener locationsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
            if ("locations".equals(key)) {
                showLocationName();
            }
        }
    };

    private void rebuildPagesIfChanged() {
        ArrayList<ItemWeatherLocation> fresh = readLocations();
        if (!fresh.equals(locations)) {
            locations = fresh;
            pagerAdapter.notifyDataSetChanged();
        }
    }

    private ArrayList<ItemWeatherLocation> readLocations() {
        return LocationManager.getInstance().getLocationStore().getLocations();
    }

    private void showLocationName() {
        if (locationNameView == null) {
            return;
        }
        // Read from the store, where the service names location 0 once it has a fix.
        ArrayList<ItemWeatherLocation> stored = readLocations();
        int index = getCurrentIndex();
        locationNameView.setText(index < stored.size() ? stored.get(index).getName() : "");
    }

    private WeatherFragment getCurrentPage() {
        if (viewPager == null) {
            return null;
        }
        return pagerAdapter.pages.get(viewPager.getCurrentItem());
    }

    /**
     * Refreshes the shown page's clock and the bar's name. Called once a minute.
     */
    public void updateTime() {
        WeatherFragment page = getCurrentPage();
        if (page != null && page.getView() != null) {
            page.updateDateTime();
        }
        showLocationName();
    }

    /**
     * Reloads the shown page's weather; with showFirst the pager first goes to the current location.
     * Does nothing before the view exists.
     */
    public void loadWeather(boolean showFirst) {
        if (viewPager == null) {
            return;
        }
        if (showFirst) {
            viewPager.setCurrentItem(0);
        }
        WeatherFragment page = getCurrentPage();
        if (page != null && page.getView() != null) {
            page.refresh();
        }
    }

    /**
     * Re-reads the locations and rebuilds every page, so they reload in the current units.
     */
    public void reloadData() {
        if (pagerAdapter == null) {
            return;
        }
        locations = readLocations();
        pagerAdapter.notifyDataSetChanged();
        showLocationName();
    }

    public void selectLocation(int position) {
        if (viewPager == null) {
            return;
        }
        rebuildPagesIfChanged();
        if (position >= 0 && position < locations.size()) {
            viewPager.setCurrentItem(position);
        }
        showLocationName();
    }

    public ArrayList<ItemWeatherLocation> getLocations() {
        return readLocations();
    }

    public int getCurrentIndex() {
        return viewPager == null ? 0 : viewPager.getCurrentItem();
    }

    /**
     * One WeatherFragment per location. POSITION_NONE makes notifyDataSetChanged rebuild every page.
     */
    private class LocationPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * The pages that currently exist, by position.
         */
        final SparseArray<WeatherFragment> pages = new SparseArray<>();

        LocationPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            WeatherFragment fragment = new WeatherFragment();
            Bundle args = new Bundle();
            args.putInt("EXTRA_TAB_INDEX", position);
            args.putParcelable("EXTRA_TAB_ITEM_WEATHER_LOCATION", locations.get(position));
            fragment.setArguments(args);
            return fragment;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            WeatherFragment fragment = (WeatherFragment) super.instantiateItem(container, position);
            pages.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            if (pages.get(position) == object) {
                pages.remove(position);
            }
            super.destroyItem(container, position, object);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public int getCount() {
            return locations.size();
        }
    }
}
