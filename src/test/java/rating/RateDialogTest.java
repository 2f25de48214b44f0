package rating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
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
        assertTrue(!dialog.isShowing());
        assertEquals("no store on this device", activity.getString(R.string.app_no_store), ShadowToast.getTextOfLatestToast());

        dialog = rate(activity, true);
        ((RatingBar) dialog.findViewById(R.id.rate_bar)).setRating(3);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.form_section).getVisibility());
        ((EditText) dialog.findViewById(R.id.form_text)).setText("Needs dark mode");
        dialog.findViewById(R.id.form_submit).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Needs dark mode"));
    }

    @Test
    public void sessionCountShowsTheDialogOnEveryThirdCall() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog first = rate(activity, false);
        Dialog second = rate(activity, false);
        Dialog third = rate(activity, false);
        assertNull(first);
        assertNull(second);
        assertTrue(third.isShowing());
    }
}
