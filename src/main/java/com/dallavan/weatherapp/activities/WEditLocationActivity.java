/*
 * Lets the user browse saved weather locations, search for new ones and delete selected ones.
 * Typing restarts a timer, so a SearchTask runs only after SEARCH_DELAY_MS without further edits.
 * Its results arrive in onSuggestionsLoaded and fill a search list that takes the place of the
 * location list while shown. Picking a result appends it to the list and to the LocationStore. The
 * delete button, whose tag switches between delete and search modes, removes the selected rows
 * after a confirm dialog. Editing a location ends the activity, returning the item and its
 * position as the result.
 */
package com.dallavan.weatherapp.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dallavan.core.AdBannerBuilder;
import com.dallavan.weatherapp.adapters.LocationAdapter;
import com.dallavan.weatherapp.adapters.SearchResultAdapter;
import com.dallavan.weatherapp.data.LocationManager;
import com.dallavan.weatherapp.data.LocationStore;
import com.dallavan.weatherapp.tasks.SearchTask;
import com.dallavan.weatherapp.utils.Logger;
import com.dallavan.weatherapp.utils.WeatherUtils;
import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.google.android.gms.ads.AdSize;
import com.google.firebase.crash.FirebaseCrash;
import com.weatherteam.weather.forecast.radar.widgets.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Manages weather locations: add, delete, select
 */
public class WEditLocationActivity extends AppCompatActivity implements TextWatcher, View.OnClickListener,
                                            LocationAdapter.LocationAdapterListener,
                                            SearchResultAdapter.SearchResultListener,
                                            SearchTask.SearchLocationCallback{

    private static final String LOG_TAG = "WEditLocationActivity";
    /**
     * These tags are kept on deleteButton, which doubles as a spinning progress icon while a
     * search runs. onClick deletes only when the tag is TAG_DELETE_MODE.
     */
    private static final int TAG_DELETE_MODE = 4;
    private static final int TAG_SEARCH_MODE = 5;

    /**
     * Each edit cancels and reschedules the timer. Typing "abc" quickly therefore starts one
     * search, 800 ms after the "c".
     */
    private static final long SEARCH_DELAY_MS = 800;

    private CoordinatorLayout coordinatorLayout;
    private TextView notifyText;
    private ImageView clearSearchButton;
    private ImageView deleteButton;
    private ImageView selectAllButton;

    /**
     * loadLocationsFromIntent replaces this list before initViews passes it to LocationAdapter.
     * After that, additions and deletions edit it in place and then notify the adapter.
     */
    private ArrayList<ItemWeatherLocation> locations = new ArrayList<>();
    /**
     * This list is cleared and refilled in place, never reassigned, so the reference handed to
     * SearchResultAdapter stays this object.
     */
    private ArrayList<ItemWeatherLocation> searchResults = new ArrayList<>();

    private EditText searchInput;
    /**
     * Starts empty, so performSearch does nothing and the clear button stays hidden until the user
     * types.
     */
    private String keyword = "";

    private RecyclerView locationRecyclerView;
    private LocationAdapter locationAdapter;

    private RecyclerView searchRecyclerView;
    private SearchResultAdapter searchAdapter;

    /**
     * Set when new results reach the adapter. The search list's layout manager clears it after the
     * next layout pass and stops the spinner at that point.
     */
    private boolean needsNotify;

    private LocationStore locationStore = null;

    /**
     * A java.util.Timer cannot schedule again after cancel, so afterTextChanged builds a fresh one
     * every time it cancels.
     */
    private Timer searchTimer;

    public WEditLocationActivity() {
        searchTimer = new Timer();
        needsNotify = false;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_w_edit_location);

        // Keeps the soft keyboard hidden when the screen opens, even though the screen has a text
        // field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        LocationManager manager = LocationManager.getInstance();
        locationStore = manager.getLocationStore();

        // fetch data from the parent activity to display all weather locations.
        loadLocationsFromIntent();

        // initViews must run after loadLocationsFromIntent, because it hands the loaded list to
        // LocationAdapter.
        initViews();

        setupAdBanner();
    }

    private void setupAdBanner() {
        AdBannerBuilder.create(getApplicationContext(),
                findViewById(R.id.admob_banner))
                .setAdUnitId(getString(R.string.smart_banner_ad_id))
                .setAdSize(AdSize.SMART_BANNER)
                .build();
    }

    private void loadLocationsFromIntent() {

        // fetch locations from parent activity
        if (null == getIntent()) {
            return;
        }

        // The caller must put its location list under exactly this key.
        locations = getIntent().getParcelableArrayListExtra("EXTRA_LIST_ITEM_EDIT_LOCATION");
    }

    /*
    Initialize views and setup in callback mode
     */
    private void initViews() {

        coordinatorLayout = findViewById(R.id.coordinatorLayout);

        notifyText = findViewById(R.id.text_notify);

        locationRecyclerView = findViewById(R.id.rv_locations);
        locationRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        locationAdapter = new LocationAdapter(this, locations).setListener(this);
        locationRecyclerView.setAdapter(locationAdapter);

        searchRecyclerView = findViewById(R.id.rv_searches);
        // An anonymous layout manager hooks the end of each layout pass. After onSuggestionsLoaded
        // sets needsNotify, the spinner switches back to the idle delete icon only once the new
        // results have been laid out.
        searchRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                super.onLayoutChildren(recycler, state);
                Logger.log(LOG_TAG, "onLayoutChildren done=" + needsNotify);
                if (needsNotify) {
                    showIdleState();
                    needsNotify = false;
                }
            }
        });
        searchAdapter = new SearchResultAdapter(this, searchResults).setListener(this);
        searchRecyclerView.setAdapter(searchAdapter);

        searchInput = findViewById(R.id.ed_input_search);
        searchInput.addTextChangedListener(this);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search key searches at once instead of waiting for the timer.
                // Returning true consumes the action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    triggerSearch();
                    WeatherUtils.hideKeyboard(WEditLocationActivity.this, searchInput);
                    return true;
                }

                return false;
            }
        });

        clearSearchButton = findViewById(R.id.iv_clear_search);
        clearSearchButton.setOnClickListener(this);

        deleteButton = findViewById(R.id.iv_del_location);
        deleteButton.setTag(WEditLocationActivity.TAG_DELETE_MODE);
        deleteButton.setOnClickListener(this);

        selectAllButton = findViewById(R.id.iv_all_selected);
        selectAllButton.setOnClickListener(this);

        // Delete and select-all start hidden until a selection is made.
        showDeleteAndSelectAllButtons(false);

        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.iv_action_search).setOnClickListener(this);

        // keyword is still empty at this point, so this hides the clear button.
        updateClearButton();

        showSearchResults(false);
    }

    /*
    toggle between List-Search and List-ALL
     */
    private void showSearchResults(boolean on) {

        // The two lists swap places: this method never leaves both visible, and notifyText appears
        // and disappears with the location list.
        if (on) {
            searchRecyclerView.setVisibility(View.VISIBLE);
            locationRecyclerView.setVisibility(View.GONE);
            notifyText.setVisibility(View.GONE);
        } else {
            searchRecyclerView.setVisibility(View.GONE);
            locationRecyclerView.setVisibility(View.VISIBLE);
            notifyText.setVisibility(View.VISIBLE);
        }
    }

    /*
    trigger a search if keyword is available
     */
    private void triggerSearch() {
        // The timer, the keyboard search key and the search icon all reach performSearch through
        // here.
        performSearch();
    }

    /*
    start a search task for the typed keyword
     */
    private void performSearch() {
        Logger.log(LOG_TAG, "performSearch22=" + keyword);

        // An empty keyword does nothing. A timer that fires after the field was cleared therefore
        // starts no task and leaves the icon idle.
        if (!keyword.isEmpty()) {
            // The spinner is shown before the task starts. The task runs on the thread pool
            // executor, so searches fired in quick succession can run at the same time instead of
            // queueing.
            showSearchingState();

            // execute search task
            new SearchTask(this).setCallback(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, keyword);
        }
    }

    /*
    display searching state for status panel
     */
    private void showSearchingState() {
        // The tag changes to TAG_SEARCH_MODE and the button is made unclickable, so a tap during a
        // search cannot open the delete dialog.
        deleteButton.setImageResource(R.drawable.ic_reload_searching);
        deleteButton.setTag(WEditLocationActivity.TAG_SEARCH_MODE);
        deleteButton.setVisibility(View.VISIBLE);
        deleteButton.setClickable(false);

        selectAllButton.setVisibility(View.GONE);

        WeatherUtils.startRotation(deleteButton);
    }

    /**
     * Reverses showSearchingState but leaves the button hidden until selection mode or the next
     * search shows it again.
     */
    private void showIdleState() {
        WeatherUtils.stopRotation(deleteButton);

        deleteButton.setVisibility(View.GONE);
        deleteButton.setImageResource(R.drawable.ic_delete);
        deleteButton.setClickable(true);
        deleteButton.setTag(WEditLocationActivity.TAG_DELETE_MODE);
    }

    /*
    Handles user type keyword.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // ensure that the list of result is displayed
        showSearchResults(true);

        // reset selected locations
        if (locations != null && locations.size() > 0) {
            // Every edit clears all location selections, including setText("") from
            // clearSearchInput or onLocationSelected. If the text ends up empty, afterTextChanged
            // hides the search list again.
            for (ItemWeatherLocation locationItem : locations) {
                locationItem.setSelected(false);
            }
        }

        // notify
        if (locationAdapter != null) {
            locationAdapter.notifyDataSetChanged();
        }
    }

    /*
    receive user keyword entered and perform a search in a short time or when keyboard is gone.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // keyword is set here and again in afterTextChanged, both times from the same final text.
        keyword = s.toString();
    }

    /**
     * Each change cancels the pending timer and schedules a new one, so only the last edit within
     * SEARCH_DELAY_MS leads to a search. Clearing the field still schedules a search, but
     * performSearch ignores the empty keyword.
     */
    @Override
    public void afterTextChanged(Editable s) {
        // schedule search task
        searchTimer.cancel();
        searchTimer = new Timer();
        searchTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                onSearchTimerFired();
            }
        }, SEARCH_DELAY_MS);

        keyword = s.toString();

        // hide search list if keyword is empty
        if (keyword.isEmpty()) {
            showSearchResults(false);
        }

        // change state of clear button
        updateClearButton();
    }

    /**
     * A TimerTask runs on the Timer's background thread, while triggerSearch touches views and
     * starts an AsyncTask. The call is therefore posted to the UI thread.
     */
    private void onSearchTimerFired() {
        // trigger a search task on main u-i thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                triggerSearch();
            }
        });
    }

    /*
    Change state of clear button from invisible to visible or reverse (wrt keyword length)
     */
    private void updateClearButton() {
        clearSearchButton.setVisibility(keyword.isEmpty() ? View.GONE : View.VISIBLE);
    }


    /*
    Callback method associated with search task. The task has been completed and contains some
    results or not.
     */
    @Override
    public void onSuggestionsLoaded(ArrayList<ItemWeatherLocation> itemSuggestLocations) {

        Logger.log(LOG_TAG, "onLoadSuggestLocationDone=" + itemSuggestLocations.size());

        // notify user if there are no retrieved items.
        if (itemSuggestLocations.size() <= 0) {
            // An empty result shows this toast and then still shows the search list, now with no
            // rows.
            Toast.makeText(getApplicationContext(), getString(R.string.no_item_found), Toast.LENGTH_SHORT).show();
        }

        // show searching list
        showSearchResults(true);

        // save suggested locations returned by the search task
        searchResults.clear();
        searchResults.addAll(itemSuggestLocations);

        // Notify for data changes
        searchAdapter.notifyDataSetChanged();
        // The spinner is not stopped here. It stops on the layout manager's next onLayoutChildren,
        // once the rows are drawn.
        needsNotify = true;

        Logger.log(LOG_TAG, "start notifyDataSetChanged");
    }

    /*
    Called in callback mode.
    When a location from the searching is selected or clicked, it will be added to the ALL list
     */
    @Override
    public void onLocationSelected(ItemWeatherLocation locationItem) {

        // if one existed in the ALL list. Notify and do nothing. Otherwise add the new one (in parameter).
        if (locations.contains(locationItem)) {

            // contains uses ItemWeatherLocation.equals, so that class's comparison decides what
            // counts as a duplicate.
            Toast.makeText(this, getString(R.string.action_location) + " : "
                    + locationItem.getName() + " " + getString(R.string.is_already_exists), Toast.LENGTH_SHORT).show();
        } else {

            // keep the selection buttons shown while selection mode is active
            if (locationAdapter != null && locationAdapter.isSelectionMode()) {
                showDeleteAndSelectAllButtons(true);
            }

            // ensure that SEARCH list is hidden
            showSearchResults(false);

            // insert into ALL column
            locations.add(locationItem);
            locationAdapter.notifyDataSetChanged();

            // clear current input and hide keyboard
            searchInput.setText("");
            // The setText("") above fires the text watcher: selections are cleared and a new timer
            // is scheduled, which does nothing because the keyword is now empty.
            WeatherUtils.hideKeyboard(this, searchInput);

            if (locationStore != null) {
                // The item is written to the store only when one exists. The in-memory list is
                // updated either way.
                locationStore.saveLocation(locationItem);
            }
        }
    }

    /*
    Major handlers for button clicks on the panel
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;

            case R.id.iv_action_search:
                triggerSearch();
                WeatherUtils.hideKeyboard(WEditLocationActivity.this, searchInput);
                break;

            case R.id.iv_del_location:

                // The Integer tag comes from initViews, showSearchingState or showIdleState. In
                // TAG_SEARCH_MODE the button is a spinner, so a click is ignored.
                int mode = (Integer) deleteButton.getTag();
                if (mode == WEditLocationActivity.TAG_DELETE_MODE) {
                    confirmDeleteLocations();
                }

                break;

            case R.id.iv_clear_search:
                clearSearchInput();
                break;

            case R.id.iv_all_selected:

                // set All check status
                boolean isSelected = !locationAdapter.isAllSelected();
                // Acts as a toggle. If every row is already selected, all are cleared and the
                // buttons are hidden; otherwise all are selected and the buttons are shown.
                locationAdapter.setAllSelected(isSelected);

                // show deleteButton button if All are selected in list ALL
                showDeleteAndSelectAllButtons(isSelected);

                break;
        }
    }

    private void confirmDeleteLocations() {
        // The dialog lists the selected rows by index and name. Rows are removed only from
        // onConfirm; cancelling changes nothing.
        String locationsText = buildSelectedLocationsText();
        String msgConfirm = getResources().getString(R.string.message_confirm_deleting_location) + " " + locationsText;
        WeatherUtils.showConfirmDialog(this, getString(R.string.title_confirm_deleting_location)
                , msgConfirm, false, new WeatherUtils.ConfirmDialogListener() {

            @Override
            public void onConfirm(DialogInterface dialog) {
                deleteSelectedLocations();
            }

            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
    }

    private void deleteSelectedLocations() {

        // remove selected locations
        ArrayList<Integer> deletedIds = new ArrayList<>();
        // Walking from the end means remove(i) never shifts an index still to be visited. For
        // example, selecting rows 0 and 2 of three gives deletedIds [2, 0].
        for(int i=locations.size()-1; i >= 0; i--) {
            boolean selected = locations.get(i).isSelected();
            Logger.log(LOG_TAG, i + "==" + selected);
            if (selected) {
                locations.remove(i);
                deletedIds.add(i);
            }
        }

        // update
        locationAdapter.notifyDataSetChanged();

        // remove from the location store
        if (locationStore != null) {
            // The store receives list positions, not item IDs. These are the original positions,
            // because each removal happens above every index still to be checked.
            locationStore.removeLocations(WeatherUtils.toIntArray(deletedIds));
        }

        // hide ALL options
        showDeleteAndSelectAllButtons(false);

        // alert user
        String msgAlert = getString(R.string.alert_deleted) + " " + deletedIds.size();
        WeatherUtils.showSnackbar(coordinatorLayout, msgAlert);
    }

    /*
    show location and position for user selected locations
     */
    private String buildSelectedLocationsText() {

        String msgConfirm = "";
        // Numbers are zero-based list positions, the same values deleteSelectedLocations passes to
        // the store. For example, selected rows 0 and 2 give "\n0. <name>\n2. <name>".
        for (int i=0; i<locations.size(); i++) {
            ItemWeatherLocation location = locations.get(i);
            if (location.isSelected()) {
                msgConfirm += "\n";
                msgConfirm += i + ". " + locations.get(i).getName();
            }
        }

        return msgConfirm;
    }

    private void clearSearchInput() {
        // close the searching list, its status and inputs, provide a back function
        keyword = "";
        // This fires the text watcher, which briefly shows the search list and clears selections
        // before afterTextChanged hides the list again. The explicit call below then makes sure
        // the location list is shown.
        searchInput.setText(keyword);
        showSearchResults(false);

        // keep the selection buttons shown while selection mode is active
        if (locationAdapter != null && locationAdapter.isSelectionMode()) {
            showDeleteAndSelectAllButtons(true);
        }
    }

    @Override
    public void onLocationEdited(ItemWeatherLocation locationItem, int position) {
        Intent intentResult = new Intent();
        // The launching activity reads these two extras from the result, and finish closes this
        // screen right away.
        intentResult.putExtra("EXTRA_ITEM_WEATHER_LOCATION_EDITED", locationItem);
        intentResult.putExtra("EXTRA_LOCATION_POS", position);
        setResult(RESULT_OK, intentResult);
        finish();
    }

    @Override
    public void onSelectionChanged(ArrayList<ItemWeatherLocation> selected, boolean selectionMode) {
        // Delete and select-all follow the adapter's selection mode directly.
        showDeleteAndSelectAllButtons(selectionMode);
    }

    @Override
    public void onCurrentLocationUnavailable() {
        WeatherUtils.showSnackbar(coordinatorLayout, getString(R.string.aleart_current_location_not_in_touch));
    }

    private void showDeleteAndSelectAllButtons(boolean show) {
        int visibility = getVisibility(show);
        deleteButton.setVisibility(visibility);
        selectAllButton.setVisibility(visibility);
    }

    @Override
    protected void onDestroy() {
        // A search still waiting on the timer is dropped with the screen.
        searchTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        // Any exception here is printed and reported to Firebase Crash instead of propagating out
        // of the back press.
        try {
            // hide searching list and clear keyword
            if (searchRecyclerView.getVisibility() == View.VISIBLE) {

                // show idle state and return
                clearSearchInput();

                // clearSearchInput does not touch the spinner. If a search is still running, this
                // stops it and clears needsNotify, so a later layout pass does not reset the
                // button again.
                int mode = (Integer) deleteButton.getTag();
                if (mode == WEditLocationActivity.TAG_SEARCH_MODE) {
                    showIdleState();
                    needsNotify = false;
                }
                return;
            }

            // hide ALL action view
            if (locationAdapter != null && locationAdapter.isSelectionMode()) {
                exitSelectionMode();
                return;
            }

            super.onBackPressed();

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrash.report(e);
        }
    }

    /**
     * Unselects every row through the adapter and hides the delete and select-all buttons.
     */
    private void exitSelectionMode() {
        locationAdapter.setAllSelected(false);
        showDeleteAndSelectAllButtons(false);
    }

    /**
     * Uses View.GONE rather than INVISIBLE, so hidden buttons give up their space in the layout.
     */
    private int getVisibility(boolean visible) {
        return visible ? View.VISIBLE : View.GONE;
    }
}
