/*
 * Shows a fixed set of widget previews from two static resource tables and reports the tapped
 * index to the listener. Position i takes its image from PREVIEWS[i] and its label from NAMES[i],
 * so the two arrays run in parallel and the index passed to the listener is that same position.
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

import com.weatherteam.weather.forecast.radar.widgets.R;

/**
 * Previews of the eight home-screen widgets, in the order of WidgetPickerFragment's widgetClasses.
 */
public class WidgetAdapter extends RecyclerView.Adapter<WidgetAdapter.WidgetHolder> {

    public interface OnWidgetClickListener {
        void onWidgetSelected(int position);
    }

    /**
     * The item count comes from this array, so NAMES needs at least as many entries in the same
     * order; adding a widget means adding to both.
     */
    private static final int[] PREVIEWS = {
            R.drawable.preview_widget_4x1,
            R.drawable.preview_widget_4x2,
            R.drawable.preview_widget_hourly,
            R.drawable.preview_widget_daily,
            R.drawable.preview_widget_4x3,
            R.drawable.preview_widget_4x4,
            R.drawable.preview_widget_bg1,
            R.drawable.preview_widget_bg2
    };

    private static final int[] NAMES = {
            R.string.ui_widget_4x1,
            R.string.ui_widget_4x2,
            R.string.ui_widget_hourly,
            R.string.ui_widget_daily,
            R.string.ui_widget_4x3,
            R.string.ui_widget_4x4,
            R.string.ui_widget_bg1,
            R.string.ui_widget_bg2
    };

    private final Context context;
    private final OnWidgetClickListener listener;

    public WidgetAdapter(Context context, OnWidgetClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @NonNull
    @Override
    public WidgetHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The click listener is set once per holder; the position it reports is the adapter
        // position at click time.
        final WidgetHolder holder = new WidgetHolder(LayoutInflater.from(context).inflate(R.layout.item_widget, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // NO_POSITION is skipped, so the listener only gets an index from 0 to
                // PREVIEWS.length minus 1.
                if (position != RecyclerView.NO_POSITION) {
                    listener.onWidgetSelected(position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull WidgetHolder holder, int position) {
        // Both lookups use the same index, which is why the arrays must line up: position 3 shows
        // preview_widget_daily with ui_widget_daily.
        holder.preview.setImageResource(PREVIEWS[position]);
        holder.name.setText(NAMES[position]);
    }

    @Override
    public int getItemCount() {
        return PREVIEWS.length;
    }

    static class WidgetHolder extends RecyclerView.ViewHolder {
        final ImageView preview;
        final TextView name;

        WidgetHolder(View itemView) {
            super(itemView);
            preview = itemView.findViewById(R.id.iv_widget_preview);
            name = itemView.findViewById(R.id.tv_widget_name);
        }
    }
}
