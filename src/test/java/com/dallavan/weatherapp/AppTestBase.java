/*
 * Prepares the host before every test and tears it down after. It starts a WeatherServer built
 * with port argument 0 and stores its base URL under server_url. It grants both location
 * permissions and fakes a GPS fix at LAT/LON. It builds WeatherService and registers its binder,
 * so the app's bindService reaches that instance. Under Robolectric, startService intents only
 * queue up, so subclasses pump them into the same service controller through runServices, which
 * waitForText and settle call on every round. The server is stopped after each test.
 */
package com.dallavan.weatherapp;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.dallavan.weatherapp.services.WeatherService;
import com.dallavan.weatherapp.utils.SettingsStore;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import weatherserver.WeatherServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the Android host's part for the tests: the stand-in weather server, a device location, the
 * granted location permission, and WeatherService run as the system would start and bind it.
 */
public abstract class AppTestBase {
    /**
     * Coordinates of the last known GPS fix that setup installs; subclasses may reuse them.
     */
    protected static final double LAT = 48.8566, LON = 2.3522;
    protected WeatherServer server;
    protected Application app;
    protected ServiceController<WeatherService> serviceController;

    @Before
    public void startHost() throws Exception {
        server = new WeatherServer(0);
        // The server must be running before getBaseUrl is read on the next lines, so the stored
        // URL is the live one.
        server.start();
        app = RuntimeEnvironment.getApplication();
        SettingsStore.getInstance().putString("server_url", server.getBaseUrl());
        ShadowApplication shadowApp = shadowOf(app);
        // Granted before any activity starts, so startMain finds them held;
        // startMainGrantingLocation denies them again to exercise the request path.
        shadowApp.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        setDeviceLocation(LAT, LON);
        // create() only runs onCreate; onStartCommand runs later, once per queued intent, inside
        // runServices.
        serviceController = Robolectric.buildService(WeatherService.class).create();
        // Any later bindService for WeatherService is answered with this binder, so bound callers
        // and runServices talk to the same service object.
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, WeatherService.class),
                serviceController.get().onBind(new Intent(app, WeatherService.class)));
    }

    @After
    public void stopHost() {
        server.stop();
    }

    protected void setDeviceLocation(double lat, double lon) {
        // Location mode and the GPS provider are switched on before the fix is stored, so code
        // that checks them before reading the last known location finds both enabled.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    protected ActivityController<MainActivity> startMain() {
        // setup() drives the activity to resumed; runServices then delivers whatever startService
        // intents the launch queued.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        runServices();
        return controller;
    }

    /** Starts MainActivity without the location permission and grants it when the app asks. */
    protected ActivityController<MainActivity> startMainGrantingLocation() {
        // Both permissions are revoked, so the activity has to request them and the request can be
        // read back below.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // The results array holds two grants, matching a request for exactly the two location
        // permissions denied above.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        runServices();
        return controller;
    }

    /** Hands the intents the app passed to startService to the service, as the system would. */
    protected void runServices() {
        Intent intent;
        // Drains the queue completely; intents addressed to other components are consumed and
        // dropped, not left for later.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(WeatherService.class.getName())) {
                // Every matching intent is started with flags 0 and start id 1, so the service
                // cannot tell successive starts apart by id.
                serviceController.withIntent(intent).startCommand(0, 1);
            }
        }
    }

    protected void waitForText(View root, int id) throws InterruptedException {
        waitForText(root, id, null);
    }

    /** Runs the main looper until the view shows text (this text, unless null), or fails after ten seconds. */
    protected void waitForText(View root, int id, String text) throws InterruptedException {
        // At most 500 rounds with a 20 ms sleep each, which gives the roughly ten seconds named
        // above, plus the looper's own work.
        for (int i = 0; i < 500; i++) {
            runServices();
            shadowOf(Looper.getMainLooper()).idle();
            TextView view = root.findViewById(id);
            // A null text accepts any non-empty content; otherwise contentEquals compares
            // characters, so styled text still matches plain text.
            if (view != null && (text == null ? view.getText().length() > 0 : text.contentEquals(view.getText()))) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no text arrived in view " + id);
    }

    /** Draws the window as the screen would, which runs the views' onDraw. */
    protected Bitmap drawScreen(View screen) {
        // The view must already be laid out, because Bitmap.createBitmap throws on a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Idles after drawing, so work that onDraw posted to the main looper runs before the
        // caller inspects the result.
        shadowOf(Looper.getMainLooper()).idle();
        return bitmap;
    }

    /** Lets the main looper and the service's worker run for a while. */
    protected void settle() throws InterruptedException {
        // Runs a fixed 25 rounds of about 20 ms each, roughly half a second, and checks no
        // condition.
        for (int i = 0; i < 25; i++) {
            runServices();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
