package launcher;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.OutputStream;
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
            Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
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
                for (int frame = 0; frame < 60; frame++) {
                    draw(activity);
                    ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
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

        private static Bitmap draw(Activity activity) {
            View decor = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            return bitmap;
        }

        /** The window on top: a showing dialog's, else the activity's. */
        private static View top(Activity activity) {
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
