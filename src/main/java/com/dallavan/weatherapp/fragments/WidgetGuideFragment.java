/*
 * Shows a four-page widget setup guide in a ViewPager, with a circle indicator and a next button.
 * The button advances one page, and on the last page it pops the back stack; the page-change
 * listener switches its label to "got it" on the last page and "next" elsewhere, so swipes and
 * taps update it alike. Each page is inflated from a title and image at the same index in the
 * adapter's arrays.
 */
package com.dallavan.weatherapp.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weatherteam.weather.forecast.radar.widgets.R;

import me.relex.circleindicator.CircleIndicator;

public class WidgetGuideFragment extends BaseFragment {

    /**
     * Must match the number of entries in GuidePagerAdapter's arrays; both the label and the
     * button use PAGE_COUNT - 1 as the last page.
     */
    private static final int PAGE_COUNT = 4;
    private ViewPager pager;
    private TextView nextButton;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstances) {
        return inflater.inflate(R.layout.fragment_widget_guide, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstances) {
        super.onViewCreated(view, savedInstances);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        pager = view.findViewById(R.id.view_pager);
        GuidePagerAdapter adapter = new GuidePagerAdapter();
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // nextButton is assigned further down, but this listener only reads it when a page
                // is later selected.
                if (position == PAGE_COUNT - 1) {
                    nextButton.setText(R.string.got_it);
                } else {
                    nextButton.setText(R.string.next);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        CircleIndicator indicator = view.findViewById(R.id.indicator);
        indicator.setViewPager(pager);

        nextButton = view.findViewById(R.id.btn_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentItem = pager.getCurrentItem();
                // On the last page, index 3, the guide closes; otherwise it moves one page on, for
                // example from 1 to 2.
                if (currentItem == PAGE_COUNT - 1) {
                    goBack();
                } else {
                    pager.setCurrentItem(currentItem + 1);
                }
            }
        });
    }

    @Override
    public void goBack() {
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    public class GuidePagerAdapter extends PagerAdapter {

        /**
         * Indexed by page position together with stepImages, so both arrays must stay the same
         * length; getCount uses only this one.
         */
        private int[] stepTitles = new int[]{
                R.string.widget_step_1,
                R.string.widget_step_2,
                R.string.widget_step_3,
                R.string.widget_step_4
        };

        private int[] stepImages = new int[]{
                R.drawable.step_1,
                R.drawable.step_2,
                R.drawable.step_3,
                R.drawable.step_4,
        };

        private LayoutInflater inflater;

        GuidePagerAdapter() {

        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // The inflater is fetched again from the activity on every call.
            inflater = (LayoutInflater) requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.layout_widget_step, container, false);
            ((TextView) view.findViewById(R.id.text_view)).setText(stepTitles[position]);
            ((ImageView) view.findViewById(R.id.image_view)).setImageResource(stepImages[position]);
            // The view must be added to the container and returned, because isViewFromObject
            // compares the two by identity and destroyItem removes that same object.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return stepTitles.length;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

    }
}
