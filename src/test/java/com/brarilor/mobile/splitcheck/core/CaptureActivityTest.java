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
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CaptureActivityTest {

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void fileMode() throws Exception {
        com.google.firebase.FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        Bitmap receipt = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(receipt);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(36);
        String[][] rows = {{"Soup", "4.50"}, {"Steak", "12.00"}, {"Wine", "7.25"}, {"Total", "23.75"}};
        for (int i = 0; i < rows.length; i++) {
            canvas.drawText(rows[i][0], 60, 80 + i * 80, paint);
            canvas.drawText(rows[i][1], 400, 80 + i * 80, paint);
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
        System.out.println(data.getStringExtra("data") + data.getIntegerArrayListExtra("priceBounds"));
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }
}
