/*
 * Drives the language screen of a real activity under Robolectric, with downloads pointed at a
 * local LanguageDataServer through a stored preference. Tests choose a language and read back the
 * stored langCodes preference and the checked radio buttons of attached rows. Other tests install
 * and delete trained-data files in the activity's tessdata path. Downloads run off the main
 * thread, so waitFor idles the main looper and sleeps in real time until a condition holds or 20
 * seconds pass. Row controls are looked up by resource name, joining ROW with a suffix.
 */
package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.brarilor.mobile.splitcheck.R;
import com.brarilor.mobile.splitcheck.dao.Language;
import com.brarilor.mobile.splitcheck.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.TestSupport;
import app.adapter.LanguageAdapter;
import app.nav.Screen;
import app.ocr.LanguageDownloadTask;
import app.ops.LanguageUtils;
import languagedata.LanguageDataServer;

@RunWith(RobolectricTestRunner.class)
public class LanguageFragmentTest {

    /**
     * Prefix of the row's resource id names; button appends "_active" or "_action" to it.
     */
    private static final String ROW = "apptheme_dialog_fragment_item_default";

    private LanguageDataServer server;
    private SharedPreferences prefs;
    private MainActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        server = new LanguageDataServer();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so the address is stored before the activity is built.
        prefs.edit().putString(LanguageDownloadTask.SERVER_PREF, server.getAddress()).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // The catalogue is static: the next test reads the stored choice afresh.
        LanguageUtils.setBuiltInEnabled(true);
        TestSupport.reset();
    }

    @Test
    public void choosingALanguageStoresItAndChecksOnlyThatRow() {
        openLanguages();
        // English is the only checked row before anything is chosen.
        assertEquals(Collections.singletonList("English"), checkedRows());

        row("Azerbaijani Cyrillic (Азәрбајҹан)").performClick();
        // Clicking the row text stores that language's code and moves the check to that row alone.
        idle();
        assertEquals("aze_cyrl", prefs.getString("langCodes", null));
        assertEquals(Collections.singletonList("Azerbaijani Cyrillic (Азәрбајҹан)"), checkedRows());

        // Read back from the stored choice, "aze_cyrl" does not check "aze" as well.
        LanguageUtils.setBuiltInEnabled(true);
        // Navigating to the screen again rebuilds the list from the stored choice.
        activity.navigateTo(Screen.LANGUAGES);
        openLanguagesShown();
        assertEquals(Collections.singletonList("Azerbaijani Cyrillic (Азәрбајҹан)"), checkedRows());
    }

    @Test
    public void scrollingTheListKeepsTheStoredLanguage() {
        openLanguages();
        // Scrolling to the last row and back rebinds rows, and the binding leaves the stored "eng"
        // untouched.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        idle();
        list.scrollToPosition(0);
        idle();
        assertEquals("eng", prefs.getString("langCodes", null));
        assertEquals(Collections.singletonList("English"), checkedRows());
    }

    @Test
    public void aShorterListTakesAChoiceAfterALaterRowWasChosen() {
        openLanguages();
        row("Azerbaijani Cyrillic (Азәрбајҹан)").performClick();
        idle();
        ((LanguageAdapter) list.getAdapter()).setLanguages(List.of(new Language("eng", "English", "English"),
                new Language("deu", "German", "Deutsch")));
        idle();
        list.getChildAt(1).findViewById(R.id.apptheme_dialog_fragment_item_default_text).performClick();
        assertEquals("deu", prefs.getString("langCodes", null));
    }

    @Test
    public void deletingALanguageRemovesItsData() throws Exception {
        // An empty file under the tessdata path is enough for Belarusian to count as installed.
        File data = new File(activity.getTessdataPath(), "bel.traineddata");
        data.getParentFile().mkdirs();
        assertTrue(data.createNewFile());
        openLanguages();

        // The text view sits directly in the row, so its parent holds the row's buttons.
        View row = (View) row("Belarusian (Беларуская)").getParent();
        // An installed language hides its _active control. Its _action control deletes the data
        // once the dialog is confirmed.
        assertFalse(button(row, "_active").isShown());
        button(row, "_action").performClick();
        confirm();

        assertFalse(data.exists());
        assertTrue(button(row, "_active").isShown());
    }

    @Test
    public void downloadingALanguageInstallsItsDataFromTheServer() throws Exception {
        openLanguages();
        View row = (View) row("Ukrainian (Українська)").getParent();
        button(row, "_active").performClick();
        confirm();
        // A ProgressAdDialog shows while the download runs.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressAdDialog);

        // The download finishes on another thread; the _action control appears once the data is
        // installed.
        waitFor(() -> button(row, "_action").isShown());
        File tessdata = new File(activity.getTessdataPath());
        // The installed file must match, byte for byte, the reference file on the test machine.
        assertArrayEquals(Files.readAllBytes(new File("/usr/share/tesseract-ocr/5/tessdata/ukr.traineddata").toPath()),
                Files.readAllBytes(new File(tessdata, "ukr.traineddata").toPath()));
        // osd.traineddata is installed as well, and no .zip copy is left behind.
        assertTrue(new File(tessdata, "osd.traineddata").exists());
        assertFalse(new File(tessdata, "ukr.traineddata.zip").exists());
        assertFalse(button(row, "_active").isShown());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void downloadOfALanguageTheServerLacksReportsTheError() throws Exception {
        openLanguages();
        View row = (View) row("Hebrew (עברית)").getParent();
        button(row, "_active").performClick();
        confirm();

        String failed = activity.getString(R.string.failed_to_download);
        // The server lacks Hebrew, so the failed_to_download toast appears, no file is written,
        // and the row can still be downloaded.
        waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(activity.getTessdataPath(), "heb.traineddata").exists());
        assertTrue(button(row, "_active").isShown());
    }

    private void openLanguages() {
        activity.navigateTo(Screen.LANGUAGES);
        openLanguagesShown();
    }

    private void openLanguagesShown() {
        // Idle first so the fragment's view exists, then wait until the list is visible and idle
        // again so its rows are laid out.
        idle();
        list = activity.findViewById(R.id.language_recycle_view);
        waitFor(() -> list != null && list.getVisibility() == View.VISIBLE);
        idle();
    }

    private TextView row(String name) {
        // Scrolls to the named language's position among the activity's languages so its row is
        // attached, then searches the attached rows for that text.
        List<Language> languages = activity.getLanguages();
        for (int i = 0; i < languages.size(); i++) {
            if (name.equals(languages.get(i).getFullLanguageName())) {
                list.scrollToPosition(i);
                idle();
            }
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.apptheme_dialog_fragment_item_default_text);
            if (name.contentEquals(text.getText())) {
                return text;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private List<String> checkedRows() {
        List<String> names = new ArrayList<>();
        // Only attached rows are read, so a checked row scrolled off screen is not listed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((RadioButton) row.findViewById(R.id.apptheme_dialog_fragment_item_default_radio_button)).isChecked()) {
                names.add(((TextView) row.findViewById(R.id.apptheme_dialog_fragment_item_default_text)).getText().toString());
            }
        }
        return names;
    }

    private View button(View row, String suffix) {
        // Resolves the id by name at run time, for example ROW + "_active", then finds that id
        // inside the given row.
        return row.findViewById(activity.getResources().getIdentifier(ROW + suffix, "id", activity.getPackageName()));
    }

    private void confirm() {
        // Presses the positive button of the latest dialog, the confirmation, then idles so its
        // action starts.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void idle() {
        // Advances main-looper time by 50 ms, running any tasks that fall due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static void waitFor(BooleanSupplier condition) {
        // The 20-second deadline uses wall-clock time, because the download threads progress in
        // real time, not looper time.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            try {
                // Sleeping 10 ms gives background threads time to progress between checks; an
                // interruption fails the test.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
