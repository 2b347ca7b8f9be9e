/*
 * Grants location, sizes the device to 411 by 891 dp at xxhdpi and renders with native graphics so
 * the screen becomes real pixels; once the first weather appears it prints the server address and
 * every visible text, then saves a screenshot.
 */
package com.dallavan.weatherapp;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weatherteam.weather.forecast.radar.widgets.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start example, not part of the test run: mvn test -Dtest=StartApp
 * Starts the app as a user would and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        MainActivity activity = startMainGrantingLocation().get();
        View screen = activity.getWindow().getDecorView();
        waitForText(screen, R.id.tv_temp);
        settle();
        System.out.println("Weather server: " + server.getBaseUrl());
        printTexts(screen);
        drawScreen(screen);
        Bitmap bitmap = drawScreen(screen);
        // Relative to the working directory; under Maven that is the project root, so the file
        // lands in its target folder.
        File file = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getPath());
    }

    private void printTexts(View view) {
        // A view that is INVISIBLE or GONE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Views without an id print their text alone; others get the resource entry name as a
            // prefix, such as "tv_temp: ".
            String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId()) + ": ";
            System.out.println(id + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
