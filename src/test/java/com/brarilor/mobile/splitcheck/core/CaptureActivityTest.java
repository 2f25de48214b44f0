package com.brarilor.mobile.splitcheck.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.brarilor.mobile.splitcheck.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import app.TestSupport;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h640dp-mdpi")
public class CaptureActivityTest {

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void fileMode() throws Exception {
        com.google.firebase.FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        Bitmap receipt = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(receipt);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(36);
        String[][] rows = {{"Soup", "4.50"}, {"Steak", "12.00"}, {"Wine", "7.25"}, {"Total", "23.75"}};
        for (int i = 0; i < rows.length; i++) {
            canvas.drawText(rows[i][0], 60, 120 + i * 80, paint);
            canvas.drawText(rows[i][1], 300, 120 + i * 80, paint);
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "receipt.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            receipt.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class)
                .putExtra("pathToFile", Uri.fromFile(file).toString());
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        SurfaceView surface = activity.findViewById(R.id.preview_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            callback.surfaceCreated(holder);
        }
        System.out.println("APPS " + com.google.firebase.FirebaseApp.getApps(activity));
        waitFor(() -> activity.getOriginalBitmap() != null);
        System.out.println("APPS2 " + com.google.firebase.FirebaseApp.getApps(activity));
        activity.findViewById(R.id.shutter_button).performClick();
        waitFor(activity::isFinishing);
        assertEquals(123, shadowOf(activity).getResultCode());
        Intent data = shadowOf(activity).getResultIntent();
        System.out.println("DATA<" + data.getStringExtra("data") + ">" + data.getIntegerArrayListExtra("priceBounds"));
        try (FileOutputStream o = new FileOutputStream("/tmp/orig.png")) { activity.getOriginalBitmap().compress(Bitmap.CompressFormat.PNG, 100, o); } catch (Exception e) { e.printStackTrace(); }
    }

    @Test
    public void cameraMode() throws Exception {
        com.google.firebase.FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        info.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, info);
        Bitmap receipt = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(receipt);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(36);
        String[][] rows = {{"Soup", "4.50"}, {"Steak", "12.00"}, {"Wine", "7.25"}, {"Total", "23.75"}};
        for (int i = 0; i < rows.length; i++) {
            canvas.drawText(rows[i][0], 60, 120 + i * 80, paint);
            canvas.drawText(rows[i][1], 300, 120 + i * 80, paint);
        }
        android.graphics.Matrix m = new android.graphics.Matrix();
        m.postRotate(-90);
        Bitmap sensor = Bitmap.createBitmap(receipt, 0, 0, 480, 640, m, true);
        int w = sensor.getWidth(), h = sensor.getHeight();
        int[] argb = new int[w * h];
        sensor.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] nv21 = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = argb[y * w + x];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                nv21[y * w + x] = (byte) ((66 * r + 129 * g + 25 * b + 128 >> 8) + 16);
                if ((y & 1) == 0 && (x & 1) == 0) {
                    int uv = w * h + (y >> 1) * w + x;
                    nv21[uv] = (byte) ((112 * r - 94 * g - 18 * b + 128 >> 8) + 128);
                    nv21[uv + 1] = (byte) ((-38 * r - 74 * g + 112 * b + 128 >> 8) + 128);
                }
            }
        }
        System.out.println("T0 " + System.currentTimeMillis());
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        System.out.println("T1 " + System.currentTimeMillis());
        SurfaceView surface = activity.findViewById(R.id.preview_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            callback.surfaceCreated(holder);
        }
        ShadowLooper.idleMainLooper();
        android.hardware.Camera camera = activity.getCameraManager().getCamera();
        activity.findViewById(R.id.shutter_button).performClick();
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        shadowOf(camera).invokePreviewCallback(nv21);
        waitFor(() -> !activity.isPreviewing() && activity.getOriginalBitmap() != null);
        activity.findViewById(R.id.shutter_button).performClick();
        waitFor(activity::isFinishing);
        assertEquals(123, shadowOf(activity).getResultCode());
        Intent data = shadowOf(activity).getResultIntent();
        System.out.println("DATA<" + data.getStringExtra("data") + ">" + data.getIntegerArrayListExtra("priceBounds"));
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long t0 = System.currentTimeMillis();
        try { waitFor0(condition); } finally { System.out.println("WAITED " + (System.currentTimeMillis() - t0)); }
    }

    static void waitFor0(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }
}
