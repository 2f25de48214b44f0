package com.brarilor.mobile.splitcheck.core;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.brarilor.mobile.splitcheck.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * Plays the phone around the capture screen in tests: a receipt photographed or in the gallery,
 * the back camera (turned by 90 degrees, 640x480 preview frames, for a 480x640 screen) and the
 * preview surface.
 */
public final class CaptureDevice {

    /** A portrait receipt; each row is "left|right", the two parts in two columns. */
    public static Bitmap receipt(String... rows) {
        Bitmap receipt = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(receipt);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(36);
        for (int i = 0; i < rows.length; i++) {
            String[] columns = rows[i].split("\\|");
            canvas.drawText(columns[0], 50, 100 + i * 60, paint);
            if (columns.length > 1) {
                canvas.drawText(columns[1], 280, 100 + i * 60, paint);
            }
        }
        return receipt;
    }

    /** The receipt as a picture in the gallery. */
    public static Uri galleryImage(Bitmap receipt) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "receipt.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            receipt.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    public static void installCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    /** The receipt as the camera's sensor sees it: a landscape NV21 preview frame. */
    public static byte[] previewFrame(Bitmap receipt) {
        Matrix matrix = new Matrix();
        matrix.postRotate(-90);
        Bitmap sensor = Bitmap.createBitmap(receipt, 0, 0, receipt.getWidth(), receipt.getHeight(), matrix, true);
        int w = sensor.getWidth();
        int h = sensor.getHeight();
        int[] argb = new int[w * h];
        sensor.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] nv21 = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int r = (argb[y * w + x] >> 16) & 0xff;
                int g = (argb[y * w + x] >> 8) & 0xff;
                int b = argb[y * w + x] & 0xff;
                nv21[y * w + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((y & 1) == 0 && (x & 1) == 0) {
                    nv21[w * h + (y >> 1) * w + x] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    nv21[w * h + (y >> 1) * w + x + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return nv21;
    }

    /** Starts the capture screen as Android would, its preview surface created. */
    public static CaptureActivity start(Intent intent) {
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        SurfaceView surface = activity.findViewById(R.id.preview_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            callback.surfaceCreated(holder);
        }
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Camera mode: the shutter, focus, the frame; then the shutter on the still picture. */
    public static void photograph(CaptureActivity activity, Bitmap receipt) throws InterruptedException {
        Camera camera = activity.getCameraManager().getCamera();
        activity.findViewById(R.id.shutter_button).performClick();
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        shadowOf(camera).invokePreviewCallback(previewFrame(receipt));
        recognize(activity);
    }

    /** The shutter on the still picture, once it shows, and the wait for the result. */
    public static void recognize(CaptureActivity activity) throws InterruptedException {
        waitFor(() -> !activity.isPreviewing() && activity.getOriginalBitmap() != null);
        activity.findViewById(R.id.shutter_button).performClick();
        waitFor(activity::isFinishing);
    }

    /** Runs the main looper until the background work has brought the condition about. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }
}
