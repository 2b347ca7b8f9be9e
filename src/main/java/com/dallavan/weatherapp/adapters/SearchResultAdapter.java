/*
 * Lists search results by name and reports the tapped one through an optional listener. The
 * results list is held by reference, so the caller changes its contents and then notifies the
 * adapter.
 */
package com.dallavan.weatherapp.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.weatherteam.weather.forecast.radar.widgets.R;

import java.util.ArrayList;

/**
 * Places found by a search; a tap reports the place to add.
 */
public class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.ResultHolder> {

    public interface SearchResultListener {
        void onLocationSelected(ItemWeatherLocation location);
    }

    private final Context context;
    private final ArrayList<ItemWeatherLocation> results;
    /**
     * May stay null; clicks are then ignored.
     */
    private SearchResultListener listener;

    public SearchResultAdapter(Context context, ArrayList<ItemWeatherLocation> results) {
        this.context = context;
        this.results = results;
    }

    /**
     * Returns this so creation and listener setup can be chained.
     */
    public SearchResultAdapter setListener(SearchResultListener listener) {
        this.listener = listener;
        return this;
    }

    @NonNull
    @Override
    public ResultHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final ResultHolder holder = new ResultHolder(LayoutInflater.from(context).inflate(R.layout.item_search_result, parent, false));
        // One listener per holder, created with it, avoids making a new listener on every bind.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The entry is looked up at click time from the current adapter position, so a tap
                // reports the right place even if the list changed since binding; NO_POSITION is
                // skipped because the row is then leaving or not yet laid out.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && listener != null) {
                    listener.onLocationSelected(results.get(position));
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ResultHolder holder, int position) {
        holder.name.setText(results.get(position).getName());
    }

    @Override
    public int getItemCount() {
        return results.size();
    }

    static class ResultHolder extends RecyclerView.ViewHolder {
        final TextView name;

        ResultHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tv_search_result_name);
        }
    }
}
