/*
 * Hosts the app's main screen. It waits for fine-location permission, then shows the main weather
 * fragment inside a navigation drawer, starts and binds the weather service, checks device
 * location settings and keeps the clock and home-screen widgets current. Because initViews runs
 * inside initServices, no views, ads or service exist until that permission is held. Permission,
 * overlay, location-resolution and edit-location results arrive through onActivityResult and
 * onPermissionResult, and they lead back into initServices or the lock-screen and location steps.
 * Drawer toggles and the lock-screen switch save their values through the shared SettingsStore,
 * and several drawer actions may also show a full-screen ad.
 */
package com.dallavan.weatherapp;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dallavan.core.ExitDialog;
import com.dallavan.core.ExitListener;
import com.dallavan.core.FullAdManager;
import com.dallavan.weatherapp.activities.FunctionActivity;
import com.dallavan.weatherapp.activities.WEditLocationActivity;
import com.dallavan.weatherapp.fragments.DetailListFragment;
import com.dallavan.weatherapp.fragments.MainFragment;
import com.dallavan.weatherapp.utils.AppSetup;
import com.dallavan.weatherapp.utils.ProVersionHelper;
import com.dallavan.weatherapp.utils.Logger;
import com.dallavan.weatherapp.utils.PermissionHelper;
import com.dallavan.weatherapp.utils.SettingsStore;
import com.dallavan.weatherapp.utils.WeatherUtils;
import com.dallavan.weatherapp.services.WeatherService;
import com.dallavan.weatherapp.widgets.WeatherWidget4x1;
import com.dallavan.weatherapp.widgets.WeatherWidget4x2;
import com.dallavan.weatherapp.widgets.WeatherWidget4x3;
import com.dallavan.weatherapp.widgets.WeatherWidget4x4;
import com.dallavan.weatherapp.widgets.WeatherWidgetBg1;
import com.dallavan.weatherapp.widgets.WeatherWidgetBg2;
import com.dallavan.weatherapp.widgets.WeatherWidgetDaily;
import com.dallavan.weatherapp.widgets.WeatherWidgetHourly;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crash.FirebaseCrash;
import com.weatherteam.weather.forecast.radar.widgets.R;

/**
 * Receives drawer item clicks through onClick and permission outcomes from PermissionHelper
 * through onPermissionResult.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, PermissionHelper.PermissionListener {
    private static final String TAG = MainActivity.class.getSimpleName();

    private static final int REQUEST_CODE_SETTINGS = 1122;
    /**
     * Request codes given to startActivityForResult and startResolutionForResult and matched in
     * onActivityResult, alongside the literal codes 116 and 258 used elsewhere in this class.
     */
    private static final int REQUEST_CODE_OVERLAY_PERMISSION = 1123;
    private static final int REQUEST_CODE_FEATURE_SETTINGS = 1124;
    private static final int REQUEST_CODE_LOCATION_RESOLUTION = 1125;
    /**
     * Static, and reassigned on each onCreate from MyApplication, which hands back one shared
     * tracker; onClick sends action events through it.
     */
    private static Tracker tracker;

    /**
     * Created in initViews inside initServices, so it stays null until location permission has
     * been granted.
     */
    private MainFragment mainFragment;
    private DrawerLayout drawerLayout;
    private View prepareNewBadge;
    private View widgetNewBadge;
    private ImageView backgroundImage;
    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected, so getWeatherService can
     * return null before the binding connects or after it is lost.
     */
    private WeatherService weatherService = null;
    /**
     * Set as soon as bindService is called rather than when the connection arrives, so onDestroy
     * unbinds exactly when initServices has run.
     */
    private boolean serviceBound = false;
    private FullAdManager adManager = null;
    private BroadcastReceiver timeTickReceiver;
    private ExitDialog exitDialog;
    private SettingsClient settingsClient;
    private LocationSettingsRequest locationSettingsRequest;
    private SwitchCompat lockScreenSwitch;
    private AlertDialog permissionDialog;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            weatherService = ((WeatherService.LocalBinder) iBinder).getService();
            // The first connection loads weather for index 0, the same index requestLocationUpdate
            // sends as tab_index.
            weatherService.loadWeather(0);
            Logger.log("onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Logger.log("onServiceDisconnected");
            weatherService = null;
        }
    };

    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.log("onReceive NetworkChangeReceiver");
            // Each connectivity change shows the new state in a toast; on reconnect it also
            // reloads weather through refreshWeather, which tolerates a service that has not
            // connected yet.
            if (WeatherUtils.isNetworkAvailable(context)) {
                Toast.makeText(context, getString(R.string.network_connected), Toast.LENGTH_SHORT).show();
                refreshWeather();
            } else {
                Toast.makeText(context, getString(R.string.network), Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onDestroy() {
        if (timeTickReceiver != null) {
            unregisterReceiver(timeTickReceiver);
        }
        // Paired with the false written in onCreate, this settings flag records whether the
        // activity has been destroyed.
        SettingsStore.getInstance().putBoolean("EXTRA_APP_KILLED", true);
        // The binding made in initServices is released whether or not it has connected.
        if (serviceBound) {
            unbindService(serviceConnection);
        }
        // The network receiver is registered in onCreate before the permission check, so it is
        // unregistered here unconditionally.
        unregisterNetworkReceiver();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The exit dialog's callback finishes the activity; onBackPressed shows the dialog when
        // the drawer is closed and the current fragment is not a detail list.
        exitDialog = new ExitDialog.Builder(this, getString(R.string.admob_native_id), new ExitListener() {
            @Override
            public void onExit() {
                finish();
            }
        }).setDebug(false).setCancelable(false).build();
        tracker = ((MyApplication) getApplication()).getTracker();
        tracker.setScreenName("Image~Main");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        FirebaseCrash.log("MainActivity created");
        registerNetworkReceiver();
        SettingsStore.getInstance().putBoolean("EXTRA_APP_KILLED", false);
        // Must follow setContentView, because it pads views found in that layout.
        setupTranslucentStatusBar();
        // Views, ads, the service and the location checks all wait for fine-location permission;
        // without it a request goes out, and initServices runs later from onPermissionResult or
        // onActivityResult.
        if (!PermissionHelper.hasPermission(getApplicationContext(), "android.permission.ACCESS_FINE_LOCATION")) {
            PermissionHelper.requestLocationPermission(this, this);
        } else {
            initServices();
        }
    }

    /**
     * The order matters: initViews creates mainFragment before ensureLocationSettings and the
     * time-tick receiver use it.
     */
    private void initServices() {
        AppSetup.init(getApplicationContext());
        initViews();
        initAds();
        // The same intent both starts and binds the service, so the service keeps running after
        // onDestroy unbinds it.
        Intent intent = new Intent(this, WeatherService.class);
        intent.setAction("UNKNOWN");
        startService(intent);
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        serviceBound = true;
        LocationServices.getFusedLocationProviderClient(this);
        settingsClient = LocationServices.getSettingsClient(this);
        // Builds a settings check for a single high-accuracy location request and keeps it in
        // locationSettingsRequest for ensureLocationSettings.
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        locationSettingsRequest = builder.build();
        ensureLocationSettings();
        // ACTION_TIME_TICK arrives once a minute. The clock is refreshed only when the fragment in
        // main_container is a MainFragment, so nothing runs while a detail list is shown.
        timeTickReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Fragment frag = getSupportFragmentManager()
                        .findFragmentById(R.id.main_container);
                if (frag instanceof MainFragment) {
                    ((MainFragment) frag).updateTime();
                }
            }
        };
        registerReceiver(timeTickReceiver,
                new IntentFilter(Intent.ACTION_TIME_TICK));
    }

    private void registerNetworkReceiver() {
        final IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, intentFilter);
    }

    private void unregisterNetworkReceiver() {
        unregisterReceiver(networkReceiver);
    }

    private void setupTranslucentStatusBar() {
        // From KitKat on, the status bar is translucent, so the weather content and the drawer are
        // both padded by a fixed 24dp, converted to pixels for this screen, to keep them below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            LinearLayout contentParent = findViewById(R.id.parent_content_weather);
            int statusBarHeight = WeatherUtils.dpToPx(this, 24);
            contentParent.setPadding(0, statusBarHeight, 0, 0);
            LinearLayout navigationParent = findViewById(R.id.parent_navigationbar);
            navigationParent.setPadding(0, statusBarHeight, 0, 0);
        }
    }

    private void handleExtras(Bundle extras) {
    }

    private void initAds() {
        // Loads the first full-screen ad right away; every later show call in this class goes
        // through this manager.
        adManager = FullAdManager.with(getApplicationContext())
                .setAutoReload(true)
                .setAdUnitId(getString(R.string.full_admob))
                .setDebug(false);
        adManager.load();
    }

    private void initViews() {
        backgroundImage = findViewById(R.id.img_bg_weather);
        mainFragment = new MainFragment();
        // commitAllowingStateLoss lets the replace go through even when initServices runs from a
        // result callback after the activity state has been saved.
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_left,
                        R.anim.slide_out_right, R.anim.slide_in_right,
                        R.anim.slide_out_left).replace(R.id.main_container, mainFragment)
                .commitAllowingStateLoss();
        prepareNewBadge = findViewById(R.id.text_new_prepare);
        widgetNewBadge = findViewById(R.id.text_new_widget);
        // Each "new" badge stays visible until its drawer item is first tapped; onClick then
        // stores false, so the badge stays hidden on later launches.
        if (SettingsStore.getInstance().getBoolean("new_warning_feature", true)) {
            prepareNewBadge.setVisibility(View.VISIBLE);
        }
        if (SettingsStore.getInstance().getBoolean("new_widget_feature", true)) {
            widgetNewBadge.setVisibility(View.VISIBLE);
        }
        drawerLayout = findViewById(R.id.drawer);
        setupNavigation();
    }

    private void setupNavigation() {
        ViewGroup navigation = findViewById(R.id.navigation_view);
        navigation.findViewById(R.id.nav_home).setOnClickListener(this);
        navigation.findViewById(R.id.nav_location).setOnClickListener(this);
        navigation.findViewById(R.id.nav_remove_ads).setOnClickListener(this);
        navigation.findViewById(R.id.nav_prepare).setOnClickListener(this);
        navigation.findViewById(R.id.nav_widget).setOnClickListener(this);
        navigation.findViewById(R.id.nav_notification).setOnClickListener(this);
        setupLockScreenSwitch(navigation);
        setupToggleButtons(navigation);
        navigation.findViewById(R.id.nav_rate).setOnClickListener(this);
        navigation.findViewById(R.id.nav_more_apps).setOnClickListener(this);
        navigation.findViewById(R.id.nav_share).setOnClickListener(this);
    }

    private void setupToggleButtons(ViewGroup navigation) {
        ToggleButton[] toggleButtons = new ToggleButton[3];
        toggleButtons[0] = navigation.findViewById(R.id.toggle_temperature);
        toggleButtons[1] = navigation.findViewById(R.id.toggle_distance);
        toggleButtons[2] = navigation.findViewById(R.id.toggle_time);
        // The keys line up with the buttons by index: temperature, distance, then time format.
        String[] keys = new String[]{"EXTRA_OPTION_TEMPERATURE",
                "EXTRA_OPTION_DISTANCE", "EXTRA_OPTION_TIME_FORMAT"};
        for (int i = 0; i < toggleButtons.length; i++) {
            bindToggle(toggleButtons[i], keys[i]);
        }
    }

    /**
     * A stored true, which is also the default, means the option is active and the button shows
     * unchecked, so checked means false. For example, with nothing stored, isActive is true and
     * the button starts unchecked; checking it stores false. The value is also pushed to
     * WeatherUtils here so both agree. setChecked runs before the listener is attached, so
     * restoring the state does not fire it.
     */
    private void bindToggle(ToggleButton button, final String key) {
        boolean isActive = SettingsStore.getInstance().getBoolean(key, true);
        WeatherUtils.saveOption(key, isActive);
        button.setChecked(!isActive);
        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(TAG, "6 onCheckedChanged=" + !isChecked);
                // Shows an ad only when the current millisecond count is even, so on about half of
                // the toggle changes.
                if (System.currentTimeMillis() % 2 == 0 && adManager != null) {
                    adManager.show();
                }
                // Saves and mirrors the new value, then redraws the main fragment and every placed
                // widget with it.
                SettingsStore.getInstance().putBoolean(key, !isChecked);
                WeatherUtils.saveOption(key, !isChecked);
                mainFragment.reloadData();
                updateWidgets();
            }
        });
    }

    /**
     * Covers eight widget providers, and each one is refreshed only if the user has placed at
     * least one instance of it.
     */
    private void updateWidgets() {
        updateWidget(WeatherWidget4x1.class, R.layout.weather_widget_4x1);
        updateWidget(WeatherWidget4x2.class, R.layout.weather_widget_4x2);
        updateWidget(WeatherWidget4x3.class, R.layout.weather_widget_4x3);
        updateWidget(WeatherWidget4x4.class, R.layout.weather_widget_4x4);
        updateWidget(WeatherWidgetHourly.class, R.layout.weather_widget_hourly);
        updateWidget(WeatherWidgetDaily.class, R.layout.weather_widget_daily);
        updateWidget(WeatherWidgetBg2.class, R.layout.weather_widget_bg_2);
        updateWidget(WeatherWidgetBg1.class, R.layout.weather_widget_bg_1);
    }

    /**
     * Pushes an empty RemoteViews of the layout to the provider, then broadcasts
     * ACTION_APPWIDGET_UPDATE with all its instance ids to the provider class so that it rebuilds
     * them. With no placed instances the id array is empty and nothing is sent.
     */
    private void updateWidget(Class<?> widgetClass, int layoutId) {
        int[] widgetIds;
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this, widgetClass));
        if (widgetIds.length > 0) {
            RemoteViews remoteViews = new RemoteViews(getPackageName(), layoutId);
            ComponentName provider = new ComponentName(this, widgetClass);
            appWidgetManager.updateAppWidget(provider, remoteViews);
            Intent intent = new Intent(this, widgetClass);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
            // update the widget
            sendBroadcast(intent);
        }
    }

    /**
     * The stored value defaults to false. The switch is set before its listener is attached, so
     * restoring it writes nothing.
     */
    private void setupLockScreenSwitch(ViewGroup navigation) {
        lockScreenSwitch = navigation.findViewById(R.id.switch_lockscreen);
        boolean checkLockScreen = SettingsStore.getInstance().getBoolean("EXTRA_OPTION_LOCK_SCREEN", false);
        Logger.log(TAG, "checkLockScreen=" + checkLockScreen);
        lockScreenSwitch.setChecked(checkLockScreen);
        lockScreenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(TAG, "1 onCheckedChanged=" + isChecked);
                // From API 23, turning the switch on needs two grants: first overlay, through the
                // system settings screen whose result returns as REQUEST_CODE_OVERLAY_PERMISSION,
                // then READ_PHONE_STATE. Below API 23, or whenever the switch is turned off, the
                // last branch stores the value directly.
                if (isChecked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(MainActivity.this)) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    // Nothing is stored yet; onActivityResult sets both the switch and the setting
                    // once the user comes back.
                    startActivityForResult(intent, REQUEST_CODE_OVERLAY_PERMISSION);
                } else if (isChecked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(MainActivity.this)) {
                    if (!PermissionHelper.hasPermission(getApplicationContext(), "android.permission.READ_PHONE_STATE")) {
                        PermissionHelper.requestPermissions(MainActivity.this, MainActivity.this);
                        // Unchecking here fires this listener again with false, which stores
                        // false. If the phone-state permission is then granted, onPermissionResult
                        // checks the switch again, and that stores true.
                        lockScreenSwitch.setChecked(false);
                    } else {
                        SettingsStore.getInstance().putBoolean("EXTRA_OPTION_LOCK_SCREEN", isChecked);
                    }
                } else {
                    SettingsStore.getInstance().putBoolean("EXTRA_OPTION_LOCK_SCREEN", isChecked);
                }
            }
        });
    }

    private void closeDrawer() {
        drawerLayout.closeDrawers();
    }

    /**
     * There are three cases. With network and location both on, device settings are checked and a
     * location update follows. With network but location off, a permission dialog with request
     * code 116 is created unless one is already showing. With no network, a prompt with code 117
     * is shown. Afterwards, whenever mainFragment exists, it loads weather with false.
     */
    public void ensureLocationSettings() {
        if (WeatherUtils.isNetworkAvailable(this) && WeatherUtils.isLocationEnabled(this)) {
            Task<LocationSettingsResponse> settingsTask = settingsClient.checkLocationSettings(locationSettingsRequest);
            settingsTask.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
                @Override
                @SuppressLint("MissingPermission")
                public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                    requestLocationUpdate();
                }
            }).addOnFailureListener(this, new OnFailureListener() {
                @Override
                @SuppressLint("MissingPermission")
                public void onFailure(@NonNull Exception e) {
                    // Only RESOLUTION_REQUIRED gets special handling; any other status code,
                    // SUCCESS included, falls through to requestLocationUpdate.
                    int statusCode = ((ApiException) e).getStatusCode();
                    switch (statusCode) {
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            // Location settings are not satisfied, but this can be fixed
                            // by showing the user a dialog.
                            try {
                                // Show the dialog by calling startResolutionForResult(),
                                // and check the result in onActivityResult().
                                ResolvableApiException rae = (ResolvableApiException) e;
                                // The user's answer returns to onActivityResult as
                                // REQUEST_CODE_LOCATION_RESOLUTION, which requests the update
                                // whatever the result code.
                                rae.startResolutionForResult(MainActivity.this, REQUEST_CODE_LOCATION_RESOLUTION);
                            } catch (IntentSender.SendIntentException | ClassCastException sie) {
                                // Ignore the error.
                            }
                            break;
                        case LocationSettingsStatusCodes.SUCCESS:
                        default:
                            requestLocationUpdate();
                            break;

                    }
                }
            });

            mainFragment.loadWeather(false);
        } else if (WeatherUtils.isNetworkAvailable(this)) {
            // Keeps a dialog that is still visible instead of stacking another; a new one is
            // created when none exists or the last one is no longer showing.
            if (permissionDialog == null) {
                permissionDialog = WeatherUtils.createPermissionDialog(this, 116);
            } else if (!permissionDialog.isShowing()) {
                permissionDialog = WeatherUtils.createPermissionDialog(this, 116);
            }
        } else {
            WeatherUtils.showPermissionPrompt(this, 117);
        }
        if (mainFragment != null) {
            mainFragment.loadWeather(false);
        }
    }

    /**
     * Asks the service through a start command to refresh the device location for tab 0, then
     * loads weather for that index at once if the binding has connected.
     */
    private void requestLocationUpdate() {
        Intent intent = new Intent(this, WeatherService.class);
        intent.setAction("com.location.ACTION_REQUEST_LOC_UPDATE");
        intent.putExtra("tab_index", 0);
        startService(intent);
        // Until the binding connects, or once it is lost, weatherService is null; onServiceConnected
        // then loads index 0 itself.
        if (weatherService != null) {
            weatherService.loadWeather(0);
        }
    }

    /**
     * Back first closes an open drawer. On a detail list it takes the normal back step. Otherwise
     * it shows the exit dialog instead of leaving, and also shows an ad when exitDialog.show()
     * returns true.
     */
    @Override
    public void onBackPressed() {
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.main_container);
        Logger.log(TAG, "curFrag=" + frag);
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (frag instanceof DetailListFragment) {
            super.onBackPressed();
        } else {
            if (exitDialog.show()) {
                if (adManager != null) {
                    adManager.show();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The branches of the if-else chain below exclude one another, but the location-permission
        // check after them is a separate test and runs for any request code equal to
        // PermissionHelper.REQUEST_LOCATION.
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == REQUEST_CODE_OVERLAY_PERMISSION) {
            // Can't call Settings.canDrawOverlays() on API < 23.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //handle result
                if (Settings.canDrawOverlays(this)) {
                    // Overlay is granted, but the phone-state permission is still needed, as in
                    // the switch listener; unchecking fires that listener, which stores false
                    // until onPermissionResult turns the switch back on.
                    if (!PermissionHelper.hasPermission(getApplicationContext(), "android.permission.READ_PHONE_STATE")) {
                        PermissionHelper.requestPermissions(MainActivity.this, MainActivity.this);
                        lockScreenSwitch.setChecked(false);
                    } else {
                        lockScreenSwitch.setChecked(true);
                        SettingsStore.getInstance().putBoolean("EXTRA_OPTION_LOCK_SCREEN", true);
                    }
                } else {
                    // Overlay refused: unchecking fires the switch listener, which stores false.
                    lockScreenSwitch.setChecked(false);
                    Toast.makeText(MainActivity.this, "Draw over other app permission not available. App won't work without permission. Please try again.", Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == 116) {
            // 116 is the request code given to WeatherUtils.createPermissionDialog in
            // ensureLocationSettings and checkLocationPermissions.
            mainFragment.loadWeather(false);
        } else if (requestCode == 258) {
            // 258 matches the edit-location screen started from onClick, and only an OK result
            // selects a location.
            if (resultCode == RESULT_OK) {
                selectLocationFromIntent(intent);
            }
        } else if (requestCode == REQUEST_CODE_LOCATION_RESOLUTION) {
            requestLocationUpdate();
        }
        if (requestCode == PermissionHelper.REQUEST_LOCATION) {
            if (PermissionHelper.hasPermission(getApplicationContext(), "android.permission.ACCESS_FINE_LOCATION")) {
                initServices();
                Log.d(TAG, "init1");
            } else {
                Toast.makeText(this, R.string.cannot_get_your_current_location, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void refreshWeather() {
        // Any failure here, including a NullPointerException while weatherService is still null
        // before the binding connects, is printed and reported through Firebase crash reporting
        // instead of crashing the activity.
        try {
            weatherService.loadWeather(0);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrash.report(e);
        }
    }

    private void selectLocationFromIntent(final Intent intent) {
        // select the returned location after a 200ms delay
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                final int locationPos = intent.getIntExtra("EXTRA_LOCATION_POS", -1);
                if (locationPos != -1) {
                    mainFragment.selectLocation(locationPos);
                }
            }
        }, 200);
    }

    public ImageView getBackgroundImage() {
        return backgroundImage;
    }

    public WeatherService getWeatherService() {
        return weatherService;
    }

    private void checkLocationPermissions() {
        if (!WeatherUtils.isNetworkAvailable(this)) {
            WeatherUtils.showPermissionPrompt(this, 117);
        } else if (!WeatherUtils.isLocationEnabled(this)) {
            permissionDialog = WeatherUtils.createPermissionDialog(this, 116);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (getIntent() != null) {
            Bundle extras = getIntent().getExtras();
            handleExtras(extras);
        }
        // request loc update
        Intent intent = new Intent(this, WeatherService.class);
        // Each resume sends a location-update request to the service, without the tab_index extra
        // that requestLocationUpdate adds.
        intent.setAction("com.location.ACTION_REQUEST_LOC_UPDATE");
        startService(intent);
    }

    @Override
    public void onClick(View v) {
        SettingsStore settings = SettingsStore.getInstance();
        switch (v.getId()) {
            case R.id.nav_home:
                mainFragment.loadWeather(true);
                closeDrawer();
                break;
            case R.id.nav_location:
                Intent intent = new Intent(this, WEditLocationActivity.class);
                // The current location list goes to the edit screen, and its result under code 258
                // comes back to onActivityResult, which selects the returned position.
                intent.putParcelableArrayListExtra("EXTRA_LIST_ITEM_EDIT_LOCATION", mainFragment.getLocations());
                startActivityForResult(intent, 258);
                closeDrawer();
                tracker.send(new HitBuilders.EventBuilder().setCategory("Action")
                        .setAction("EditLocation").build());
                adManager.show();
                break;
            case R.id.nav_prepare:
                if (settings.getBoolean("new_warning_feature", true)) {
                    settings.putBoolean("new_warning_feature", false);
                    prepareNewBadge.setVisibility(View.GONE);
                }
                intent = new Intent(this, FunctionActivity.class);
                intent.setAction("function_feature_setting");
                startActivityForResult(intent, REQUEST_CODE_FEATURE_SETTINGS);
                drawerLayout.closeDrawers();
                if (adManager != null) {
                    adManager.show();
                }
                break;
            case R.id.nav_widget:
                if (settings.getBoolean("new_widget_feature", true)) {
                    settings.putBoolean("new_widget_feature", false);
                    widgetNewBadge.setVisibility(View.GONE);
                }
                intent = new Intent(this, FunctionActivity.class);
                intent.setAction("function_widget");
                startActivity(intent);
                drawerLayout.closeDrawers();
                if (adManager != null) {
                    adManager.show();
                }
                break;
            case R.id.nav_notification:
                intent = new Intent(this, FunctionActivity.class);
                intent.setAction("function_notification_setting");
                startActivity(intent);
                drawerLayout.closeDrawers();
                if (adManager != null) {
                    adManager.show();
                }
                break;
            case R.id.nav_remove_ads:
                // Unlike most items, this one leaves the drawer open.
                ProVersionHelper.openProVersion(getApplicationContext());
                tracker.send(new HitBuilders.EventBuilder().setCategory("Action")
                        .setAction("ProVersion").build());
                break;
            case R.id.nav_rate:
                WeatherUtils.rateApp(this);
                closeDrawer();
                tracker.send(new HitBuilders.EventBuilder().setCategory("Action")
                        .setAction("RateApp").build());
                break;
            case R.id.nav_more_apps:
                WeatherUtils.openMoreApps(this);
                closeDrawer();
                tracker.send(new HitBuilders.EventBuilder().setCategory("Action")
                        .setAction("MoreApp").build());
                break;
            case R.id.nav_share:
                WeatherUtils.shareApp(this);
                closeDrawer();
                tracker.send(new HitBuilders.EventBuilder().setCategory("Action")
                        .setAction("ShareApp").build());
                break;
        }
    }

    /**
     * Lets fragments open the drawer; it does nothing if the layout is not set up yet or the
     * drawer is already open.
     */
    public void openDrawer() {
        if (drawerLayout != null && !drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    /**
     * Delegates to mainFragment, so it works only after initServices has created the fragment.
     */
    public int getCurrentLocationIndex() {
        return mainFragment.getCurrentIndex();
    }

    public void showFullScreenAd() {
        if (adManager != null) {
            adManager.show();
        }
    }

    @Override
    public void onPermissionResult(int requestCode) {
        switch (requestCode) {
            case PermissionHelper.REQUEST_PHONE_STATE:
                // setChecked(true) also fires the switch listener, which now finds both grants in
                // place and stores true as well.
                lockScreenSwitch.setChecked(true);
                SettingsStore.getInstance().putBoolean("EXTRA_OPTION_LOCK_SCREEN", true);
                break;
            case PermissionHelper.REQUEST_LOCATION:
                initServices();
                break;
        }
    }
}
