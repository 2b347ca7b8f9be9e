/*
 * Asks for runtime permissions by adding a short-lived RequestFragment that carries the listener,
 * the permissions and the code. The fragment asks the system in onCreate and removes itself once
 * the answer arrives. hasPermission is the plain check callers make before asking.
 */
package com.dallavan.weatherapp.utils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permissions. The request goes through a headless fragment, which receives the result
 * itself, so the activity needs no onRequestPermissionsResult. A granted request calls
 * onPermissionResult with its code: 16 location, 15 phone state. A refused location request
 * opens the app's settings page for result 16 on the activity.
 */
public class PermissionHelper {
    public static final int REQUEST_LOCATION = 16;
    public static final int REQUEST_PHONE_STATE = 15;

    public interface PermissionListener {
        void onPermissionResult(int requestCode);
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestLocationPermission(FragmentActivity activity, PermissionListener listener) {
        // Fine location is listed first, so it is the one the fragment's grant check reads.
        // Allowing only coarse location therefore counts as refused.
        request(activity, listener, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
    }

    public static void requestPermissions(FragmentActivity activity, PermissionListener listener) {
        request(activity, listener, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_PHONE_STATE);
    }

    private static void request(FragmentActivity activity, PermissionListener listener, String[] permissions, int requestCode) {
        RequestFragment fragment = new RequestFragment();
        // These fields are set directly rather than through arguments, so they live only in this
        // instance. After a system recreation they are null, which onCreate checks for.
        fragment.listener = listener;
        fragment.permissions = permissions;
        fragment.requestCode = requestCode;
        // The tag includes the code, so a location request and a phone-state request can be
        // pending at once. commitAllowingStateLoss lets the fragment be added even after the
        // activity has saved its state, where a plain commit would throw.
        activity.getSupportFragmentManager().beginTransaction()
                .add(fragment, "PermissionHelper_" + requestCode)
                .commitAllowingStateLoss();
    }

    public static class RequestFragment extends Fragment {
        private PermissionListener listener;
        private String[] permissions;
        private int requestCode;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A fragment recreated by the system has lost its request; the activity asks again.
            if (permissions == null) {
                removeSelf();
                return;
            }
            // Calling the fragment's own requestPermissions routes the answer to this fragment's
            // onRequestPermissionsResult, not to the activity's.
            requestPermissions(permissions, requestCode);
        }

        @Override
        public void onRequestPermissionsResult(int code, @NonNull String[] perms, @NonNull int[] results) {
            // The first permission asked is the one the caller checks.
            boolean granted = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
            // An empty results array, which the system gives when the request is interrupted,
            // counts as refused.
            if (granted) {
                if (listener != null) {
                    listener.onPermissionResult(code);
                }
            } else if (code == REQUEST_LOCATION && getActivity() != null) {
                // Only a refused location request opens the settings page. A refused phone-state
                // request just ends, with no callback.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getActivity().getPackageName()));
                getActivity().startActivityForResult(intent, REQUEST_LOCATION);
            }
            // The fragment is removed after every answer, granted or not, so request fragments do
            // not pile up on the activity.
            removeSelf();
        }

        private void removeSelf() {
            // getFragmentManager is null once the fragment is detached, and then there is nothing
            // to remove it from.
            if (getFragmentManager() != null) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }
    }
}
