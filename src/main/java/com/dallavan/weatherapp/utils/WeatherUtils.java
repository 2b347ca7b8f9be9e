/*
 * Shared helpers for the weather screens and widgets: the unit options and the formatting that
 * follows them, mapping condition names to bundled art, a plain HTTP GET, connectivity and
 * location checks, dialogs, animations and store links. The static config is the shared state.
 * AppSetup.init fills it through saveOption from stored settings, and convertTemperature,
 * formatSpeed, formatClock and getTemperatureUnit read it on every call, so a change to config
 * shows in the next formatted value.
 */
package com.dallavan.weatherapp.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallavan.weatherapp.BuildConfig;
import com.dallavan.weatherapp.data.LocationManager;
import com.dallavan.weatherapp.models.ItemDaily;
import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.weatherteam.weather.forecast.radar.widgets.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class WeatherUtils {
    private static final String DEGREE = "\u00B0";
    private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=";

    /**
     * The unit options; true (the default) means Celsius, km/h and a 24-hour clock.
     */
    public static class Options {
        public boolean celsius = true;
        public boolean kph = true;
        public boolean use24Hour = true;
    }

    /**
     * One instance for the whole process; saveOption writes it and the formatters below read it.
     */
    public static final Options config = new Options();

    public interface ConfirmDialogListener {
        void onConfirm(DialogInterface dialog);

        void onCancel(DialogInterface dialog);
    }

    public static void saveOption(String key, boolean value) {
        // Keys must match the ones AppSetup passes; any other key is ignored.
        switch (key) {
            case "EXTRA_OPTION_TEMPERATURE":
                config.celsius = value;
                break;
            case "EXTRA_OPTION_DISTANCE":
                config.kph = value;
                break;
            case "EXTRA_OPTION_TIME_FORMAT":
                config.use24Hour = value;
                break;
        }
    }

    /**
     * Degrees Celsius to the shown unit. -999 (missing) stays -999.
     */
    public static int convertTemperature(int celsius) {
        if (celsius == -999 || config.celsius) {
            return celsius;
        }
        // E.g. 20 gives 20 × 9 / 5 + 32 = 68, and -3 gives 26.6, which rounds to 27.
        return Math.round(celsius * 9f / 5f + 32);
    }

    public static String formatTemp(int celsius) {
        // Adds only the degree sign, with no unit letter, e.g. "68°"; getTemperatureUnit supplies
        // °C or °F where the letter is needed.
        return convertTemperature(celsius) + DEGREE;
    }

    /**
     * A day's "max° / min°" from the raw °C strings of an ItemDaily.
     */
    public static String formatTempRange(ItemDaily day) {
        // Both strings must be integers, or Integer.parseInt throws. E.g. "25" and "14" with
        // Celsius chosen give "25° / 14°".
        return formatTemp(Integer.parseInt(day.getTempMax())) + " / " + formatTemp(Integer.parseInt(day.getTempMin()));
    }

    public static String formatSpeed(double kph) {
        if (config.kph) {
            return Math.round(kph) + " km/h";
        }
        // Multiplied by the km-to-mile factor and then rounded, e.g. 10 km/h gives 6.21 and shows
        // "6 mph".
        return Math.round(kph * 0.621371) + " mph";
    }

    /**
     * "14:05" to "2:05 PM". Text that is not "HH:mm" comes back unchanged.
     */
    public static CharSequence formatTime(String time) {
        try {
            // The 24-hour text is parsed into a Date and printed in 12-hour form, with Locale.US
            // keeping AM/PM in English. E.g. "00:30" gives "12:30 AM".
            return new SimpleDateFormat("h:mm a", Locale.US)
                    .format(new SimpleDateFormat("HH:mm", Locale.US).parse(time));
        } catch (ParseException | NullPointerException e) {
            return time;
        }
    }

    /**
     * "HH:mm" as the clock option shows it.
     */
    public static String formatClock(String time) {
        // Hourly items pass through here, so their times follow the clock option.
        return config.use24Hour ? time : formatTime(time).toString();
    }

    public static String getTemperatureUnit() {
        return config.celsius ? DEGREE + "C" : DEGREE + "F";
    }

    public static void setTemperatureUnit(TextView unitView) {
        unitView.setText(getTemperatureUnit());
    }

    /**
     * The icon name is the url's file name without extension, e.g. ".../icons/rain.png" gives "rain".
     */
    public static String getIconName(String iconUrl) {
        if (iconUrl == null) {
            return null;
        }
        // With no slash, lastIndexOf gives -1, so the whole string is kept.
        String name = iconUrl.substring(iconUrl.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // Testing dot > 0 keeps a name whose only dot comes first, such as ".png", whole; a name
        // with no dot is returned as it is.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * The conditions that have art, in the order of ICONS and BACKGROUNDS; anything else shows clear.
     */
    private static final List<String> CONDITIONS = Arrays.asList("clear", "partly_cloudy", "cloudy", "rain", "snow", "storm");
    /**
     * Entry i here and in BACKGROUNDS must match CONDITIONS entry i. A new condition has to be
     * added to all three lists at the same position.
     */
    private static final int[] ICONS = {R.drawable.ic_weather_clear, R.drawable.ic_weather_partly_cloudy,
            R.drawable.ic_weather_cloudy, R.drawable.ic_weather_rain, R.drawable.ic_weather_snow, R.drawable.ic_weather_storm};
    private static final int[] BACKGROUNDS = {R.drawable.bg_weather_clear, R.drawable.bg_weather_partly_cloudy,
            R.drawable.bg_weather_cloudy, R.drawable.bg_weather_rain, R.drawable.bg_weather_snow, R.drawable.bg_weather_storm};

    public static int getIconResource(String iconName) {
        // An unknown or null name gives indexOf -1, which Math.max raises to 0, the clear art.
        return ICONS[Math.max(CONDITIONS.indexOf(iconName), 0)];
    }

    public static int getBackgroundResource(String iconName) {
        return BACKGROUNDS[Math.max(CONDITIONS.indexOf(iconName), 0)];
    }

    /**
     * The app ships an icon for every condition the server names, so no download is needed.
     */
    public static void loadWeatherIcon(Context context, ImageView imageView, String iconUrl) {
        imageView.setImageResource(getIconResource(getIconName(iconUrl)));
    }

    public static boolean isWarningEnabled() {
        // Warnings count as enabled when the setting was never stored.
        return SettingsStore.getInstance().getBoolean("enable_warning", true);
    }

    public static void showFragment(FragmentActivity activity, Fragment fragment, String tag) {
        // replace swaps out whatever is in main_container, and addToBackStack lets Back restore
        // it. commitAllowingStateLoss avoids the exception after the state is saved, but then the
        // change can be lost if the activity is restored.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_container, fragment, tag)
                .addToBackStack(tag)
                .commitAllowingStateLoss();
    }

    public static ArrayList<ItemWeatherLocation> getLocations() {
        return LocationManager.getInstance().getLocationStore().getLocations();
    }

    public static String getServerUrl() {
        SettingsStore settings = SettingsStore.getInstance();
        // A stored "server_url" overrides the address bundled in resources; SettingsStore must be
        // initialized first.
        return settings.getString("server_url", settings.getContext().getString(R.string.weather_server_url));
    }

    public static String httpGet(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // Connecting may wait up to 10 seconds and each read up to 15; past that, an exception is
        // thrown to the caller.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // Any status other than 200 becomes an IOException carrying the code and the
                // address, so callers such as SearchTask treat it like a network failure.
                throw new IOException("HTTP " + code + " for " + address);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line breaks, so the body is joined into a single line; JSON
                // parses the same either way.
                body.append(line);
            }
            reader.close();
            return body.toString();
        } finally {
            // Runs on success and on every exception, so the connection is always released.
            connection.disconnect();
        }
    }

    public static void stopRefreshing(SwipeRefreshLayout swipeRefreshLayout) {
        // Accepts null, and calls setRefreshing only while the spinner is actually showing.
        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A null active network counts as offline, and so does a network that is still connecting.
        return info != null && info.isConnected();
    }

    public static boolean isLocationEnabled(Context context) {
        android.location.LocationManager lm = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // From Android P on, the system reports the overall location switch. Before that, location
        // counts as on if either the GPS or the network provider is enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return lm.isLocationEnabled();
        }
        return lm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
    }

    public static int dpToPx(Context context, int dp) {
        // E.g. at density 1.5, 15 dp becomes 22.5, which rounds to 23 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Asks the user to turn location on; the settings screen returns under requestCode.
     */
    public static AlertDialog createPermissionDialog(final Activity activity, final int requestCode) {
        // Returns the dialog already shown, so the caller can dismiss it. Cancel only closes it.
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_location_off_title)
                .setMessage(R.string.dialog_location_off_message)
                .setPositiveButton(R.string.dialog_open_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Asks the user to turn the network on; the settings screen returns under requestCode.
     */
    public static void showPermissionPrompt(final Activity activity, final int requestCode) {
        // Works like createPermissionDialog but opens the wireless settings, and returns nothing
        // for the caller to dismiss.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_network_off_title)
                .setMessage(R.string.dialog_network_off_message)
                .setPositiveButton(R.string.dialog_open_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), requestCode);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static void showConfirmDialog(Activity activity, String title, String message, boolean cancelable,
                                         final ConfirmDialogListener listener) {
        // With cancelable false, Back and outside taps do not close the dialog, so the listener
        // always hears one of the two buttons. When it is true, such a dismissal calls neither
        // method. listener must not be null.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onConfirm(dialog);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCancel(dialog);
                    }
                })
                .show();
    }

    public static void showSnackbar(View view, String message) {
        Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show();
    }

    public static void hideKeyboard(Activity activity, EditText editText) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public static void startRotation(ImageView imageView) {
        // Pivoting at half width and half height turns the image about its centre. It makes one
        // linear turn per second and repeats until stopRotation clears it.
        RotateAnimation rotation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotation.setDuration(1000);
        rotation.setRepeatCount(Animation.INFINITE);
        rotation.setInterpolator(new LinearInterpolator());
        imageView.startAnimation(rotation);
    }

    public static void stopRotation(ImageView imageView) {
        imageView.clearAnimation();
    }

    public static int[] toIntArray(ArrayList<Integer> list) {
        int[] array = new int[list.size()];
        for (int i = 0; i < array.length; i++) {
            // A null element fails unboxing with a NullPointerException.
            array[i] = list.get(i);
        }
        return array;
    }

    public static void rateApp(Activity activity) {
        openStore(activity, "market://details?id=" + BuildConfig.APPLICATION_ID,
                STORE_PAGE + BuildConfig.APPLICATION_ID);
    }

    public static void openMoreApps(Activity activity) {
        // The publisher name is URL-encoded because it becomes a query value in both links.
        String publisher = Uri.encode(activity.getString(R.string.publisher_name));
        openStore(activity, "market://search?q=pub:" + publisher,
                "https://play.google.com/store/search?q=pub:" + publisher);
    }

    public static void shareApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The share text resource takes the web store link as its format argument.
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_app_text,
                STORE_PAGE + BuildConfig.APPLICATION_ID));
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_app_chooser)));
    }

    /**
     * Opens the store app, or the store's web page when no store app is installed. A context that
     * is not an activity starts it in a new task.
     */
    static void openStore(Context context, String marketUri, String webUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri));
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is not an activity requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The same intent, flags included, is retried with the web URL. If that also has no
            // handler, the second ActivityNotFoundException reaches the caller.
            intent.setData(Uri.parse(webUrl));
            context.startActivity(intent);
        }
    }
}
