package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for GoogleApiAvailability of play-services-base (not on the classpath): the Google
 * Play services app of the device. It reports that app present; the rest comes from the real
 * GoogleApiAvailabilityLight of play-services-basement.
 */
public class GoogleApiAvailability extends GoogleApiAvailabilityLight {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    @Override
    public int isGooglePlayServicesAvailable(Context context) {
        // Always success here, even on a device without Google Play services.
        return ConnectionResult.SUCCESS;
    }

    /** A dialog naming the error whose button starts its resolution, as the SDK's does. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        Intent resolution = getErrorResolutionIntent(activity, errorCode, "d");
        return new AlertDialog.Builder(activity)
                .setMessage(getErrorString(errorCode))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (resolution != null) {
                        activity.startActivityForResult(resolution, requestCode);
                    }
                })
                .create();
    }
}
