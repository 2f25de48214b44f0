package com.brarilor.mobile.splitcheck.core;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;

import com.brarilor.mobile.splitcheck.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import launcher.Launcher;

/**
 * Plays the phone around the capture screen in tests, as the launcher's device does
 * (Launcher.Start: the receipt, the gallery, the back camera and the preview surface).
 */
public final class CaptureDevice {

    public static Bitmap receipt(String... rows) {
        return Launcher.Start.receipt(rows);
    }

    public static Uri galleryImage(Bitmap receipt) throws Exception {
        return Launcher.Start.galleryImage(receipt);
    }

    public static void installCamera() {
        Launcher.Start.installCamera();
    }

    /** Starts the capture screen as Android would, its preview surface created. */
    public static CaptureActivity start(Intent intent) {
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        // Needs the set-up activity's decor view. The preview cannot start until its surface
        // exists.
        Launcher.Start.createSurfaces(activity.getWindow().getDecorView());
        // Runs the surface callbacks so the camera preview is running when this returns.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Camera mode: the shutter, focus, the frame; then the shutter on the still picture. */
    public static void photograph(CaptureActivity activity, Bitmap receipt) throws InterruptedException {
        // Taken before the shutter so the frame is fed to the same camera the screen opened.
        Camera camera = activity.getCameraManager().getCamera();
        activity.findViewById(R.id.shutter_button).performClick();
        // Feeds the receipt as the frame after the shutter and focus, so the still picture is this
        // receipt.
        Launcher.Start.runCamera(camera, Launcher.Start.previewFrame(receipt));
        recognize(activity);
    }

    /** The shutter on the still picture, once it shows, and the wait for the result. */
    public static void recognize(CaptureActivity activity) throws InterruptedException {
        // The second shutter press only recognizes once the preview has stopped and the still
        // bitmap is set.
        waitFor(() -> !activity.isPreviewing() && activity.getOriginalBitmap() != null);
        activity.findViewById(R.id.shutter_button).performClick();
        // The screen finishes after setting its result, so the result can be read from then on.
        waitFor(activity::isFinishing);
    }

    /** Runs the main looper until the background work has brought the condition about. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after at most 600 rounds of 50 ms, about 30 seconds, without failing. The
        // caller's asserts show whether the condition was met.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // Runs whatever the last background step posted after the condition became true.
        ShadowLooper.idleMainLooper();
    }
}
