/*
 * Binds each ItemHourly in a caller-owned list to one column holding its time, icon and
 * temperature text. The adapter keeps the list by reference and copies nothing, so changes to it
 * show only after the caller notifies the adapter. Icons are loaded through
 * WeatherUtils.loadWeatherIcon with the item's URL.
 */
package com.dallavan.weatherapp.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallavan.weatherapp.models.ItemHourly;
import com.dallavan.weatherapp.utils.WeatherUtils;
import com.weatherteam.weather.forecast.radar.widgets.R;

import java.util.List;

/**
 * Hourly forecast columns: time, icon, temperature. The caller refills the list and notifies.
 */
public class HourlyAdapter extends RecyclerView.Adapter<HourlyAdapter.HourlyHolder> {

    private final Context context;
    /**
     * The same list the caller passed in; its size is the item count.
     */
    private final List<ItemHourly> items;

    public HourlyAdapter(Context context, List<ItemHourly> items) {
        this.context = context;
        this.items = items;
    }

    @NonNull
    @Override
    public HourlyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false lets RecyclerView attach the row itself while the
        // parent's layout params still apply.
        return new HourlyHolder(LayoutInflater.from(context).inflate(R.layout.item_hourly, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull HourlyHolder holder, int position) {
        ItemHourly item = items.get(position);
        holder.time.setText(item.getTime());
        WeatherUtils.loadWeatherIcon(context, holder.icon, item.getIconUrl());
        holder.temp.setText(item.getTemp());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the three views once per holder, so binding does no findViewById calls.
     */
    static class HourlyHolder extends RecyclerView.ViewHolder {
        final TextView time, temp;
        final ImageView icon;

        HourlyHolder(View itemView) {
            super(itemView);
            time = itemView.findViewById(R.id.tv_hourly_time);
            icon = itemView.findViewById(R.id.iv_hourly_icon);
            temp = itemView.findViewById(R.id.tv_hourly_temp);
        }
    }
}
