/*
 * Checks LanguageUtils: the first language lookup takes the device locale and stores its
 * three-letter code under langCodes, and Persian counts as right-to-left.
 */
package app.ops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LanguageUtilsTest {

    @After
    public void tearDown() {
        // Puts the built-in switch back on after each test so its static value does not carry into
        // the next.
        LanguageUtils.setBuiltInEnabled(true);
    }

    @Test
    public void theFirstCallSeedsAndReturnsTheDeviceLanguage() {
        Context context = RuntimeEnvironment.getApplication();
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("deu", LanguageUtils.getCurrentLanguage(context).getCode());
        } finally {
            Locale.setDefault(Locale.US);
        }
        // This is read after the default locale is reset to US, so it shows deu was stored rather
        // than recomputed.
        assertEquals("deu", PreferenceManager.getDefaultSharedPreferences(context).getString("langCodes", null));
    }

    @Test
    public void persianReadsRightToLeft() {
        assertTrue(LanguageUtils.isRightToLeft("fas"));
    }
}
