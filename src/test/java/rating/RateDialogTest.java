/*
 * Exercises the rating dialog through AppHelper.rateApp on a Robolectric MainActivity. A rating of
 * 4 closes it and tries the store. A rating of 3 shows a feedback form whose submit starts an
 * intent carrying the mail. Counted sessions show the dialog on every third one until No, thanks
 * is pressed.
 */
package rating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

import com.brarilor.mobile.splitcheck.R;
import com.brarilor.mobile.splitcheck.ui.MainActivity;
import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.TestSupport;
import app.ops.AppHelper;

@RunWith(RobolectricTestRunner.class)
public class RateDialogTest {

    @After
    public void tearDown() throws IllegalAccessException {
        TestSupport.reset();
    }

    /**
     * Returns the newest dialog Robolectric has recorded. That may be one from an earlier call, or
     * null if none has shown yet.
     */
    private static Dialog rate(MainActivity activity, boolean fromDialog) {
        AppHelper.rateApp(activity, activity, fromDialog, true);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void highRatingOpensTheStoreAndLowRatingAsksForFeedback() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FirebaseApp.initializeApp(activity); // FirebaseInitProvider's work; the mail carries the installation id

        Dialog dialog = rate(activity, true);
        ((RatingBar) dialog.findViewById(R.id.rate_bar)).setRating(4);
        // Rating 4 closes the dialog at once. Robolectric's device has no store app, so the
        // no-store toast appears instead.
        assertTrue(!dialog.isShowing());
        assertEquals("no store on this device", activity.getString(R.string.app_no_store), ShadowToast.getTextOfLatestToast());

        dialog = rate(activity, true);
        ((RatingBar) dialog.findViewById(R.id.rate_bar)).setRating(3);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.form_section).getVisibility());
        // The cancel button's text colour must differ from the theme background, or the text would
        // not be visible against it.
        TypedValue background = new TypedValue();
        dialog.getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        assertNotEquals(background.data, ((Button) dialog.findViewById(R.id.form_cancel)).getCurrentTextColor());
        ((EditText) dialog.findViewById(R.id.form_text)).setText("Needs dark mode");
        dialog.findViewById(R.id.form_submit).performClick();
        // The started intent wraps the mail in EXTRA_INTENT, and the mail's text must carry what
        // was typed.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Needs dark mode"));
    }

    @Test
    public void sessionCountShowsTheDialogOnEveryThirdLaunchUntilNoThanks() {
        // MainActivity's start is the first session
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup counts as the first session, and that session shows no dialog.
        assertNull(ShadowDialog.getLatestDialog());
        Dialog second = rate(activity, false);
        Dialog third = rate(activity, false);
        // Sessions two and three: only the third shows the dialog, and the second gives null
        // because no dialog had been shown yet.
        assertNull(second);
        assertTrue(third.isShowing());

        third.findViewById(R.id.rate_neutral).performClick(); // "Later"
        rate(activity, false);
        rate(activity, false);
        Dialog sixth = rate(activity, false);
        // After Later the count goes on, and the sixth session shows a new dialog.
        assertTrue(sixth != third && sixth.isShowing());

        sixth.findViewById(R.id.rate_negative).performClick(); // "No, thanks"
        // After No, thanks, sessions 7 to 12 show nothing, 9 and 12 included. getLatestDialog
        // still returns the closed sixth dialog, so the loop checks isShowing, not null.
        for (int start = 7; start <= 12; start++) {
            assertFalse(rate(activity, false).isShowing());
        }
    }
}
