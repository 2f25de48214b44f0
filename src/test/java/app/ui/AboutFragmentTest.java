/*
 * Opens the About screen in a Robolectric activity and clicks its three buttons in turn. It checks
 * that sharing sends the app name, that the export sends a full copy of the database file, and
 * that feedback opens a mail with the version in its text. Each click is expected to start a
 * chooser, and the helper unwraps the intent inside it.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.brarilor.mobile.splitcheck.R;
import com.brarilor.mobile.splitcheck.ui.MainActivity;
import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import app.TestSupport;
import app.nav.Screen;

@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    /**
     * Pops the next started activity, so each call consumes one start. The clicks must therefore
     * be checked in the order they were made. The started intent must be a chooser, and the intent
     * it wraps is returned.
     */
    private static Intent sent(MainActivity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void aboutSharesTheAppExportsTheDatabaseAndSendsFeedback() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FirebaseApp.initializeApp(activity); // FirebaseInitProvider's work; the mail carries the installation id
        activity.navigateTo(Screen.ABOUT);
        // Runs the pending navigation so the About views exist before findViewById looks them up.
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.button_share).performClick();
        Intent share = sent(activity);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.app_name) + " - "));

        activity.findViewById(R.id.db_button).performClick();
        Intent export = sent(activity);
        Uri uri = export.getParcelableExtra(Intent.EXTRA_STREAM);
        // The exported copy is looked for under the cache's export folder, by the last path
        // segment of the shared URI.
        File copy = new File(new File(activity.getCacheDir(), "export"), uri.getLastPathSegment());
        // Equal byte lengths show that the whole database file was copied.
        assertEquals(activity.getDatabasePath("split-check-db").length(), copy.length());

        activity.findViewById(R.id.button_terms_or_conditions).performClick();
        Intent mail = sent(activity);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The mail body must carry the version followed by the separator that comes before the
        // installation id.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("2.0.1 | "));
    }
}
