/*
 * Shows the saved locations and turns taps and long presses into listener calls. There is no
 * separate mode flag: selection mode holds while any location's selected flag is set, so every
 * check reads the flags of the shared list, which the adapter changes in place. A click toggles a
 * row, reports that the current location has no fix, or reports the location to edit; a long press
 * on any row but the first selects it. After each change the whole list is redrawn and the
 * listener gets the selected locations.
 */
package com.dallavan.weatherapp.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.weatherteam.weather.forecast.radar.widgets.R;

import java.util.ArrayList;

/**
 * The saved locations. A tap opens a location; a long press starts selection mode, in which taps
 * toggle the selection. Position 0, the device's current location, is never selectable.
 */
public class LocationAdapter extends RecyclerView.Adapter<LocationAdapter.LocationHolder> {

    public interface LocationAdapterListener {
        void onLocationEdited(ItemWeatherLocation location, int position);

        void onSelectionChanged(ArrayList<ItemWeatherLocation> selected, boolean selectionMode);

        void onCurrentLocationUnavailable();
    }

    private final Context context;
    private final ArrayList<ItemWeatherLocation> locations;
    private LocationAdapterListener listener;

    public LocationAdapter(Context context, ArrayList<ItemWeatherLocation> locations) {
        this.context = context;
        this.locations = locations;
    }

    public LocationAdapter setListener(LocationAdapterListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Scans the whole list, so leaving selection mode only needs every flag cleared; with one
     * selected item out of five this returns true.
     */
    public boolean isSelectionMode() {
        for (ItemWeatherLocation location : locations) {
            if (location.isSelected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when every deletable location (all but position 0) is selected.
     */
    public boolean isAllSelected() {
        // With fewer than two entries nothing is deletable, so a list holding only the current
        // location gives false rather than a vacuous true.
        if (locations.size() < 2) {
            return false;
        }
        for (int i = 1; i < locations.size(); i++) {
            if (!locations.get(i).isSelected()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Selects every deletable location and enters selection mode, or clears the selection and
     * leaves it.
     */
    public void setAllSelected(boolean selected) {
        // Starts at 1 so the current location never gets selected; the full redraw is needed
        // because check visibility on every row depends on the mode.
        for (int i = 1; i < locations.size(); i++) {
            locations.get(i).setSelected(selected);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public LocationHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final LocationHolder holder = new LocationHolder(LayoutInflater.from(context).inflate(R.layout.item_location, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, since a holder's bound position goes stale
                // after inserts or removals; NO_POSITION means the row is being removed or not yet
                // laid out.
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                ItemWeatherLocation location = locations.get(position);
                if (isSelectionMode()) {
                    // Position 0 ignores taps in selection mode, which keeps it out of any
                    // selection.
                    if (position > 0) {
                        location.setSelected(!location.isSelected());
                        selectionChanged();
                    }
                } else if (position == 0 && !location.hasCoordinates()) {
                    listener.onCurrentLocationUnavailable();
                } else {
                    listener.onLocationEdited(location, position);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int position = holder.getAdapterPosition();
                // This also rejects NO_POSITION, which is negative; returning false leaves the
                // long press unconsumed.
                if (position <= 0) {
                    return false;
                }
                locations.get(position).setSelected(true);
                selectionChanged();
                return true;
            }
        });
        return holder;
    }

    /**
     * Redraws and reports the selection.
     */
    private void selectionChanged() {
        // The selected list keeps list order; an empty one tells the listener that selection mode
        // has ended.
        ArrayList<ItemWeatherLocation> selected = new ArrayList<>();
        for (ItemWeatherLocation location : locations) {
            if (location.isSelected()) {
                selected.add(location);
            }
        }
        notifyDataSetChanged();
        listener.onSelectionChanged(selected, !selected.isEmpty());
    }

    @Override
    public void onBindViewHolder(@NonNull LocationHolder holder, int position) {
        ItemWeatherLocation location = locations.get(position);
        holder.name.setText(location.getName());
        holder.subtitle.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        // Checkboxes appear on every row but the first, and only while something is selected.
        holder.check.setVisibility(isSelectionMode() && position > 0 ? View.VISIBLE : View.GONE);
        holder.check.setChecked(location.isSelected());
    }

    @Override
    public int getItemCount() {
        return locations == null ? 0 : locations.size();
    }

    static class LocationHolder extends RecyclerView.ViewHolder {
        final TextView name, subtitle;
        final CheckBox check;

        LocationHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tv_location_item_name);
            subtitle = itemView.findViewById(R.id.tv_location_item_subtitle);
            check = itemView.findViewById(R.id.cb_location_selected);
        }
    }
}
