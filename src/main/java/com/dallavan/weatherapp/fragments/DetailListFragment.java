/*
 * Shows either the hourly or the daily forecast as rows of label, icon, temperature and condition.
 * The caller fills rows through setHourlyData or setDailyData, which convert the raw maps with
 * DataBinder and flatten each item to four strings; onViewCreated then picks the title from the
 * argument and attaches a RowAdapter that reads that same rows list. Neither setter notifies the
 * adapter, so rows added after the list has laid out are not shown until it rebinds.
 */
package com.dallavan.weatherapp.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallavan.weatherapp.models.ItemDaily;
import com.dallavan.weatherapp.models.ItemHourly;
import com.dallavan.weatherapp.utils.DataBinder;
import com.dallavan.weatherapp.utils.WeatherUtils;
import com.weatherteam.weather.forecast.radar.widgets.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The full hourly (EXTRA_WEATHERLY_ID 1993) or daily (1994) forecast as a vertical list, shown on
 * the back stack over the main screen.
 */
public class DetailListFragment extends BaseFragment {

    /**
     * Only this argument value selects the hourly title; any other value, or no arguments, gives
     * the daily one.
     */
    static final int ID_HOURLY = 1993;

    /**
     * One row per entry: label (time or day), icon url, temperature text, condition.
     */
    private final ArrayList<String[]> rows = new ArrayList<>();

    public void setHourlyData(List<HashMap<String, String>> hourly) {
        // Clearing first makes each call replace the rows, so calling both setters leaves only the
        // second call's data.
        rows.clear();
        for (ItemHourly item : DataBinder.toHourlyItems(hourly)) {
            rows.add(new String[]{item.getTime(), item.getIconUrl(), item.getTemp(), item.getCondition()});
        }
    }

    public void setDailyData(List<HashMap<String, String>> daily) {
        rows.clear();
        for (ItemDaily item : DataBinder.toDailyItems(daily)) {
            // Daily rows show the range from WeatherUtils.formatTempRange where hourly rows show a
            // single temperature.
            rows.add(new String[]{item.getDay(), item.getIconUrl(), WeatherUtils.formatTempRange(item), item.getCondition()});
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_detail_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getArguments is checked for null before reading, and getInt returns 0 for a missing key,
        // which is not ID_HOURLY.
        boolean hourly = getArguments() != null && getArguments().getInt("EXTRA_WEATHERLY_ID") == ID_HOURLY;

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(hourly ? R.string.ui_hourly_forecast : R.string.ui_daily_forecast);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as pressing the back key, so the arrow takes whatever path the host
                // activity gives the back key.
                activity.onBackPressed();
            }
        });

        RecyclerView recyclerView = view.findViewById(R.id.rv_detail_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(new RowAdapter(activity));
    }

    /**
     * An inner class, so it reads the fragment's rows field directly; the count and each bind use
     * whatever rows holds at that moment.
     */
    private class RowAdapter extends RecyclerView.Adapter<RowAdapter.RowHolder> {

        private final Context context;

        RowAdapter(Context context) {
            this.context = context;
        }

        @NonNull
        @Override
        public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RowHolder(LayoutInflater.from(context).inflate(R.layout.item_detail_row, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RowHolder holder, int position) {
            String[] row = rows.get(position);
            holder.label.setText(row[0]);
            // Icon loading is left to WeatherUtils with the row's URL.
            WeatherUtils.loadWeatherIcon(context, holder.icon, row[1]);
            holder.temp.setText(row[2]);
            holder.condition.setText(row[3]);
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        class RowHolder extends RecyclerView.ViewHolder {
            final TextView label, temp, condition;
            final ImageView icon;

            RowHolder(View itemView) {
                super(itemView);
                label = itemView.findViewById(R.id.tv_row_label);
                icon = itemView.findViewById(R.id.iv_row_icon);
                temp = itemView.findViewById(R.id.tv_row_temp);
                condition = itemView.findViewById(R.id.tv_row_condition);
            }
        }
    }
}
