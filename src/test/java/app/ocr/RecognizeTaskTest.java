/*
 * Runs CaptureActivity end to end on a receipt picture built from the given rows. scan passes the
 * picture's file path, runs recognition and returns the result Intent. Its data extra holds the
 * rows as text, and its priceBounds extra holds two x bounds per row, or -1, -1 where a row has no
 * amount.
 */
package app.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.brarilor.mobile.splitcheck.core.CaptureActivity;
import com.brarilor.mobile.splitcheck.core.CaptureDevice;
import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import app.TestSupport;
import app.ops.PreferenceHelper;

/** The rows and amount bounds RecognizeTask makes of a picture read in file mode. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h640dp-mdpi")
public class RecognizeTaskTest {

    @Before
    public void setUp() {
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication()); // FirebaseInitProvider's work
    }

    /**
     * TestSupport.reset clears the Firebase apps and the static caches that would otherwise reach
     * the next test.
     */
    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void leftToRightRowsBoundTheAmountAtTheirEnd() throws Exception {
        // With the minus-at-the-end setting off, "3.00-" is still an amount.
        PreferenceHelper.putBoolean(RuntimeEnvironment.getApplication(), "ocr_minus_at_the_end", false);
        // As the expected string shows, each row's bar becomes a space, and every row ends with
        // two spaces and a newline.
        Intent result = scan("Soup|4.50", "Coupon|3.00-", "Thank you");
        assertEquals("Soup 4.50  \nCoupon 3.00-  \nThank you  \n", result.getStringExtra("data"));
        List<Integer> bounds = result.getIntegerArrayListExtra("priceBounds");
        // In a left-to-right row the amount sits at the right end, so it starts past x 200 and its
        // start is below its end.
        assertTrue(bounds.toString(), 200 < bounds.get(0) && bounds.get(0) < bounds.get(1));
        assertTrue(bounds.toString(), 200 < bounds.get(2) && bounds.get(2) < bounds.get(3));
        // Entries 4 and 5 belong to the third row, which has no amount.
        assertEquals(List.of(-1, -1), bounds.subList(4, 6));
    }

    @Test
    public void rightToLeftRowsBoundTheAmountAtTheirStartRightFirst() throws Exception {
        PreferenceHelper.putString(RuntimeEnvironment.getApplication(), "langCodes", "heb");
        Intent result = scan("4.50|Soup", "12.00|Steak");
        assertEquals("4.50 Soup  \n12.00 Steak  \n", result.getStringExtra("data"));
        List<Integer> bounds = result.getIntegerArrayListExtra("priceBounds");
        // In a right-to-left row the larger x comes first: the amount's right edge, then its left
        // edge, which lies near the row start under x 100.
        assertTrue(bounds.toString(), bounds.get(0) > bounds.get(1) && bounds.get(1) < 100);
        assertTrue(bounds.toString(), bounds.get(2) > bounds.get(3) && bounds.get(3) < 100);
    }

    private static Intent scan(String... rows) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class)
                .putExtra("pathToFile", CaptureDevice.galleryImage(CaptureDevice.receipt(rows)).toString());
        CaptureActivity activity = CaptureDevice.start(intent);
        CaptureDevice.recognize(activity);
        // 123 is the result code the activity sets after this recognition; any other code fails
        // the scan.
        assertEquals(123, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }
}
