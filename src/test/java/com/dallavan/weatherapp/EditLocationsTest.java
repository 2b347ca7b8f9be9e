/*
 * Robolectric tests of WEditLocationActivity as opened from MainActivity's location button:
 * searching and adding places, rejecting duplicates and empty results, multi-select deletion,
 * picking a page, and the current-place row when no fix exists. openEditor saves Rome and Oslo
 * before MainActivity starts, so together with the current place at index 0 the list holds three
 * entries. backToMain hands the editor's result to MainActivity by hand between pause and resume,
 * then returns the pager, whose adapter count the tests compare with the store.
 */
package com.dallavan.weatherapp;

import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.dallavan.weatherapp.activities.WEditLocationActivity;
import com.dallavan.weatherapp.data.LocationStore;
import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.dallavan.weatherapp.services.ServiceRegistry;
import com.weatherteam.weather.forecast.radar.widgets.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditLocationsTest extends AppTestBase {
    /**
     * Ids of the saved-places list, the search-results list and the delete icon.
     */
    private static final int LIST = R.id.rv_locations, FOUND = R.id.rv_searches, DELETE = R.id.iv_del_location;
    /**
     * The assertions read through this instance, so it must see the same saved data the app
     * writes.
     */
    private final LocationStore store = new LocationStore();
    private ActivityController<MainActivity> main;
    private Intent request;
    private WEditLocationActivity edit;

    private void openEditor(boolean fix) throws Exception {
        // Saved before MainActivity starts, so they are loaded at launch.
        store.saveLocation(new ItemWeatherLocation("Rome", 41.9, 12.5, "Europe/Rome"));
        store.saveLocation(new ItemWeatherLocation("Oslo", 59.9, 10.8, "Europe/Oslo"));
        main = startMain();
        if (fix) {
            // With a fix, waits until index 0 carries the current place's resolved name, "Paris",
            // before editing starts.
            waitFor(() -> "Paris".equals(store.getLocation(0).getName()));
        }
        main.get().findViewById(R.id.nav_location).performClick();
        // The request intent is kept so backToMain can match the result to it.
        request = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        edit = Robolectric.buildActivity(WEditLocationActivity.class, request).setup().get();
    }

    private ViewPager backToMain() throws Exception {
        assertTrue(edit.isFinishing());
        main.pause();
        // Robolectric does not carry results between separately built activities, so the editor's
        // code and intent are delivered here, as the system would while main is paused.
        shadowOf(main.get()).receiveResult(request, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        main.resume();
        // Gives MainActivity 250 ms of looper time to rebuild its pager from the result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        return main.get().findViewById(R.id.pager_locations);
    }

    private void waitFor(BooleanSupplier done) throws Exception {
        // At most 300 rounds, each advancing 50 ms of looper time and sleeping 20 ms; the final
        // assertion reports a timeout.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            runServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private View row(int list, int position) throws Exception {
        RecyclerView view = edit.findViewById(list);
        // A holder exists only once the RecyclerView has bound that position.
        waitFor(() -> view.findViewHolderForAdapterPosition(position) != null);
        return view.findViewHolderForAdapterPosition(position).itemView;
    }

    private int count(int list) {
        return ((RecyclerView) edit.findViewById(list)).getAdapter().getItemCount();
    }

    private boolean shown(int id) {
        return edit.findViewById(id).isShown();
    }

    private String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private void click(int id) {
        edit.findViewById(id).performClick();
    }

    private EditText type(String text) {
        // Clears earlier toasts, so awaitSearch only counts toasts from this search.
        ShadowToast.reset();
        EditText input = edit.findViewById(R.id.ed_input_search);
        input.setText(text);
        return input;
    }

    private void awaitSearch() throws Exception {
        // A search is done when results appear or a toast is shown; a search with no match
        // produces only the toast.
        waitFor(() -> !shown(DELETE) && (count(FOUND) > 0 || ShadowToast.shownToastCount() > 0));
    }

    @Test
    public void typedSearchAddsThePlaceAndKeepsIt() throws Exception {
        openEditor(true);
        type("lond");
        awaitSearch();
        row(FOUND, 0).performClick();
        // London is appended at index 3, after the current place, Rome and Oslo.
        assertEquals(4, count(LIST));
        assertEquals("London", store.getLocation(3).getName());
        edit.onBackPressed();
        assertEquals(4, backToMain().getAdapter().getCount());
    }

    @Test
    public void knownPlaceAndNoMatchAreNotAddedAndBackStepsOut() throws Exception {
        openEditor(true);
        // Uses the keyboard's search action; the later searches use the search icon instead.
        type("par").onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        awaitSearch();
        row(FOUND, 0).performClick();
        // The first result for "par" is already saved, so a toast is shown and the store stays at
        // three.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(edit.getString(R.string.is_already_exists)));
        assertEquals(3, store.getLocations().size());

        type("zzz");
        click(R.id.iv_action_search);
        awaitSearch();
        assertEquals(edit.getString(R.string.no_item_found), ShadowToast.getTextOfLatestToast());
        click(R.id.iv_clear_search);
        assertFalse(shown(FOUND) || shown(R.id.iv_clear_search));

        type("par");
        // The first back press with results showing only closes the search; the second leaves the
        // editor.
        edit.onBackPressed();
        assertFalse(shown(FOUND) || edit.isFinishing());
        edit.onBackPressed();
        assertEquals(3, backToMain().getAdapter().getCount());
    }

    @Test
    public void selectedPlacesAreDeletedAfterConfirmation() throws Exception {
        openEditor(true);
        // Row 0, the current place, does not handle a long click and so starts no selection.
        assertFalse(row(LIST, 0).performLongClick());
        row(LIST, 1).performLongClick();
        // A long click on a saved place enters selection mode and shows the delete and select-all
        // icons.
        assertTrue(shown(DELETE) && shown(R.id.iv_all_selected));
        click(R.id.iv_all_selected);
        row(LIST, 0).performClick();
        assertFalse(edit.isFinishing());
        // After select-all, tapping row 0 does not leave the editor and tapping Oslo's row
        // deselects it, so only Rome is deleted, leaving Paris and Oslo.
        row(LIST, 2).performClick();
        click(DELETE);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> store.getLocations().size() == 2);
        assertEquals("Oslo", store.getLocation(1).getName());

        // Outside selection mode, a tap picks the place and finishes the editor.
        row(LIST, 1).performClick();
        assertEquals(2, backToMain().getAdapter().getCount());
    }

    @Test
    public void pickingAPlaceShowsItsPageWithItsWeather() throws Exception {
        openEditor(true);
        row(LIST, 2).performClick();
        // Picking Oslo at position 2 moves the pager to page 2.
        assertEquals(2, backToMain().getCurrentItem());
        assertEquals("Oslo", text(main.get().findViewById(R.id.tv_location_name)));
        // Page fragments are looked up in ServiceRegistry under "WeatherFragment_" plus the page
        // index.
        View page = ((Fragment) ServiceRegistry.getInstance().get("WeatherFragment_2")).getView();
        waitFor(() -> !text(page.findViewById(R.id.tv_temp)).isEmpty());
    }

    @Test
    public void currentPlaceWithoutAFixCannotBeOpened() throws Exception {
        // Clears the fix, so the current place never resolves and openEditor must not wait for its
        // name.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        openEditor(false);
        row(LIST, 0).performClick();
        // The message is read from the support library's snackbar text view.
        int bar = android.support.design.R.id.snackbar_text;
        waitFor(() -> edit.findViewById(bar) != null);
        assertEquals(edit.getString(R.string.aleart_current_location_not_in_touch), text(edit.findViewById(bar)));
    }
}
