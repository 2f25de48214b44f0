package launcher;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarilor.mobile.splitcheck.core.CaptureActivity;
import com.brarilor.mobile.splitcheck.ui.MainActivity;
import com.google.firebase.FirebaseApp;

import app.ocr.LanguageDownloadTask;
import languagedata.LanguageDataServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Host stand-in: starts the app as Android would, on Robolectric. Android creates App, then the
 * launcher activity (with the intent URI given as the first argument, if any); each further
 * argument is the text of a view to tap, in turn. Then it writes a PNG screenshot of the window
 * (the dialog on top, if one shows) to target/screenshot.png and prints the texts on screen.
 */
public class Launcher {

    public static void main(String[] args) {
        // The test class runs in Robolectric's own class loader, so the arguments go by property.
        System.setProperty("launcher.arguments", String.join("\n", args));
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public static class Start {

        /** What the activity on top was started with, for its result. */
        private static Intent topRequest;

        /** The receipt this device's gallery holds and its camera sees; each row is "left|right". */
        private static final String[] RECEIPT = {"Soup|4.50", "Steak|12.00", "Wine|7.25", "Total|23.75"};

        @Test
        public void start() throws Exception {
            String[] arguments = System.getProperty("launcher.arguments").split("\n");
            Intent intent = arguments.length > 0 && !arguments[0].isEmpty()
                    ? Intent.parseUri(arguments[0], Intent.URI_INTENT_SCHEME) : new Intent(Intent.ACTION_MAIN);
            // Language downloads go to the language-data stand-in on this machine.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString(LanguageDownloadTask.SERVER_PREF, new LanguageDataServer().getAddress()).commit();
            // what FirebaseInitProvider does when the process starts (Robolectric does not run it)
            FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
            installCamera();
            byte[] cameraFrame = previewFrame(receipt(RECEIPT));
            // Android resolves the intent to an activity and adds CATEGORY_LAUNCHER to a launch.
            // Here MainActivity always starts, whatever the intent names, and it never gets
            // surfaces for its SurfaceViews.
            Activity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            Activity activity = main;
            ShadowLooper.idleMainLooper();
            for (int i = 1; i < arguments.length; i++) {
                View view = find(top(activity), arguments[i]);
                if (view == null) {
                    throw new IllegalStateException("nothing to tap shows \"" + arguments[i] + "\"");
                }
                while (!view.isClickable() && view.getParent() instanceof View) {
                    view = (View) view.getParent();
                }
                view.performClick();
                // Views animate from draw passes (computeScroll), so a second of frames is drawn.
                // Background work (AsyncTasks) is waited for as well.
                ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
                for (int frame = 0; frame < 60 || tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty(); frame++) {
                    draw(activity);
                    ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
                    activity = follow(main, activity);
                    Camera camera = activity instanceof CaptureActivity ? ((CaptureActivity) activity).getCameraManager().getCamera() : null;
                    if (camera != null) {
                        runCamera(camera, cameraFrame);
                    }
                }
            }
            View root = top(activity);
            Bitmap bitmap = draw(activity);
            Canvas canvas = new Canvas(bitmap);
            if (root != activity.getWindow().getDecorView()) {
                canvas.drawColor(0x99000000);
                canvas.translate((bitmap.getWidth() - root.getWidth()) / 2f, (bitmap.getHeight() - root.getHeight()) / 2f);
                root.draw(canvas);
            }
            try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: target/screenshot.png");
            printTexts(root);
        }

        /**
         * Plays Android's activity manager: an activity the main one started for a result comes
         * on top (the gallery answers with the receipt photo on this device, a permission request
         * as a user tapping "Allow"); when it finishes, its result goes back.
         */
        private static Activity follow(Activity main, Activity top) throws Exception {
            ShadowActivity shadowMain = org.robolectric.Shadows.shadowOf(main);
            if (top != main) {
                if (!top.isFinishing()) {
                    // Activities that the top one starts are never followed here, unlike on
                    // Android.
                    return top;
                }
                ShadowActivity shadowTop = org.robolectric.Shadows.shadowOf(top);
                shadowMain.receiveResult(topRequest, shadowTop.getResultCode(), shadowTop.getResultIntent());
                return main;
            }
            // Only starts for a result are followed. An activity started with plain startActivity
            // never comes on top here, as it would on Android.
            ShadowActivity.IntentForResult next = shadowMain.getNextStartedActivityForResult();
            if (next == null) {
                return top;
            }
            if (Intent.ACTION_GET_CONTENT.equals(next.intent.getAction())) {
                shadowMain.receiveResult(next.intent, Activity.RESULT_OK, new Intent().setData(galleryImage(receipt(RECEIPT))));
            }
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.intent.getAction())) {
                String[] permissions = next.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
                shadowMain.receiveResult(next.intent, Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[permissions.length]));
            }
            if (next.intent.getComponent() == null) {
                // the gallery or a permission request, answered
                return follow(main, top);
            }
            topRequest = next.intent;
            Activity started = (Activity) Robolectric.buildActivity(
                    Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class), next.intent).setup().get();
            createSurfaces(started.getWindow().getDecorView());
            return started;
        }

        /** The compositor gives every SurfaceView its surface. */
        public static void createSurfaces(View view) {
            if (view instanceof SurfaceView) {
                SurfaceHolder holder = ((SurfaceView) view).getHolder();
                for (SurfaceHolder.Callback callback : org.robolectric.Shadows.shadowOf((SurfaceView) view)
                        .getFakeSurfaceHolder().getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
                    // Only surfaceCreated is called here. Android follows it with surfaceChanged,
                    // giving format and size, which never comes.
                    callback.surfaceCreated(holder);
                }
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    createSurfaces(((ViewGroup) view).getChildAt(i));
                }
            }
        }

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

        /** The receipt as a picture in this device's gallery. */
        public static Uri galleryImage(Bitmap receipt) throws Exception {
            File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "receipt.png");
            try (OutputStream out = new FileOutputStream(file)) {
                receipt.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            return Uri.fromFile(file);
        }

        /** This device's back camera: turned by 90 degrees, 640x480 preview frames. */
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

        /** The camera at work: it ends a focus the app asked for and gives a set preview callback the frame. */
        public static void runCamera(Camera camera, byte[] frame) {
            ShadowCamera shadow = org.robolectric.Shadows.shadowOf(camera);
            if (shadow.hasRequestedAutoFocus()) {
                // Every focus that is asked for succeeds here.
                shadow.invokeAutoFocusCallback(true, camera);
            }
            if (shadow.isPreviewing()) {
                shadow.invokePreviewCallback(frame);
            }
        }

        private static Bitmap draw(Activity activity) {
            View decor = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            return bitmap;
        }

        /** The window on top: a showing dialog's, else the activity's. */
        private static View top(Activity activity) {
            // Only the latest dialog is looked at. When it is closed, an earlier dialog that
            // Android would still show is missed.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                return dialog.getWindow().getDecorView();
            }
            return activity.getWindow().getDecorView();
        }

        private static View find(View view, String text) {
            if (view.getVisibility() != View.VISIBLE) {
                return null;
            }
            if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                    || text.contentEquals(String.valueOf(view.getContentDescription()))) {
                return view;
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    View found = find(group.getChildAt(i), text);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }

        private static void printTexts(View view) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("text: " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    printTexts(group.getChildAt(i));
                }
            }
        }
    }
}
