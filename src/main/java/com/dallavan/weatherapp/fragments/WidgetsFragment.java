/*
 * Hosts a screen with a banner ad, a toolbar whose back button finishes the whole activity, and
 * two tabs: a widget picker and notification settings. A FragmentPagerAdapter on the child
 * fragment manager creates both tab fragments, and the TabLayout takes its tab titles from the
 * same adapter.
 */
package com.dallavan.weatherapp.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dallavan.core.AdBannerBuilder;
import com.google.android.gms.ads.AdSize;
import com.weatherteam.weather.forecast.radar.widgets.R;

public class WidgetsFragment extends Fragment {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstances) {
        return inflater.inflate(R.layout.fragment_weather_widgets, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstances) {
        super.onViewCreated(view, savedInstances);

        FrameLayout adContainer = view.findViewById(R.id.fl_ad_banner);

        // A smart banner is loaded into the container at the top before the rest of the screen is
        // set up.
        new AdBannerBuilder(getContext(), adContainer)
                .setAdSize(AdSize.SMART_BANNER)
                .setAdUnitId(getString(R.string.smart_banner_ad_id))
                .load();

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back finishes the activity instead of popping a fragment.
                requireActivity().finish();
            }
        });
        ViewPager viewPager = view.findViewById(R.id.view_pager);
        // The child fragment manager is used because the tab fragments live inside this fragment.
        viewPager.setAdapter(new WidgetsPagerAdapter(getChildFragmentManager()));
        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Maps position 0 to the widget picker and position 1 to notification settings; getCount
     * returns 2, so only these two positions are requested, and any other position gives null for
     * both the fragment and the title.
     */
    private class WidgetsPagerAdapter extends FragmentPagerAdapter {

        private static final int TAB_WIDGETS = 0;
        private static final int TAB_NOTIFICATIONS = 1;

        WidgetsPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case TAB_WIDGETS:
                    return new WidgetPickerFragment();
                case TAB_NOTIFICATIONS:
                    return NotificationSettingFragment.newInstance(false);
                default:
                    return null;
            }
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case TAB_WIDGETS:
                    return getString(R.string.widget);
                case TAB_NOTIFICATIONS:
                    return getString(R.string.action_notification);
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
