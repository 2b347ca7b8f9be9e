package com.dallavan.weatherapp.adapters;

import android.content.Context;
import android.graphics.PointF;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallavan.weatherapp.customviews.DailyChart;
import com.dallavan.weatherapp.models.ItemDaily;
import com.dallavan.weatherapp.utils.WeatherUtils;
import com.weatherteam.weather.forecast.radar.widgets.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Daily columns laid over the DailyChart: each item is one chart column wide, shows the day at the
 * bottom and the icon above the column's max temperature. The chart draws the temperatures.
 */
public class DailyAdapter extends RecyclerView.Adapter<DailyAdapter.DailyHolder> {

    private final Context context;
    private final List<ItemDaily> items;
    private int distance2Cols = 0;
    private ArrayList<PointF> iconCoords = new ArrayList<>();

    public DailyAdapter(Context context, List<ItemDaily> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * The chart's column spacing in pixels, used as the item width.
     */
    public void setDistance2Cols(int distance2Cols) {
        this.distance2Cols = distance2Cols;
    }

    /**
     * The chart's icon positions, one per column; y is the bottom of the space for the icon.
     */
    public void setListIconCoords(ArrayList<PointF> iconCoords) {
        this.iconCoords = new ArrayList<>(iconCoords);
    }

    @NonNull
    @Override
    public DailyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new DailyHolder(LayoutInflater.from(context).inflate(R.layout.item_daily, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull DailyHolder holder, int position) {
        ItemDaily item = items.get(position);
        if (distance2Cols > 0) {
            holder.itemView.getLayoutParams().width = distance2Cols;
        }
        FrameLayout.LayoutParams iconParams = (FrameLayout.LayoutParams) holder.icon.getLayoutParams();
        iconParams.width = DailyChart.iconSize;
        iconParams.height = DailyChart.iconSize;
        if (position < iconCoords.size()) {
            iconParams.topMargin = Math.max(0, (int) iconCoords.get(position).y - DailyChart.iconSize);
        }
        holder.icon.setLayoutParams(iconParams);
        holder.day.setText(item.getDay());
        WeatherUtils.loadWeatherIcon(context, holder.icon, item.getIconUrl());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class DailyHolder extends RecyclerView.ViewHolder {
        final TextView day;
        final ImageView icon;

        DailyHolder(View itemView) {
            super(itemView);
            day = itemView.findViewById(R.id.tv_daily_day);
            icon = itemView.findViewById(R.id.iv_daily_icon);
        }
    }
}
