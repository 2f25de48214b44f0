/*
 * Exercises the bill history list of a real activity under Robolectric. Paging and list diffing
 * are forced to run inline, so each load is complete when a call returns. Bills are saved one
 * minute apart and kept in saved oldest first, while the history shows them newest first. With n
 * bills, adapter position p therefore maps to saved index n - 1 - p. Assertions read the adapter's
 * current list and the BillDao directly, and tearDown restores the default task executor and
 * shared test state.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.arch.core.executor.TaskExecutor;
import androidx.recyclerview.widget.AsyncDifferConfig;
import androidx.recyclerview.widget.RecyclerView;

import com.brarilor.mobile.splitcheck.R;
import com.brarilor.mobile.splitcheck.dao.Bill;
import com.brarilor.mobile.splitcheck.dao.BillDao;
import com.brarilor.mobile.splitcheck.ui.App;
import com.brarilor.mobile.splitcheck.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;

import app.TestSupport;
import app.adapter.BillListAdapter;
import app.ops.BillDataOps;
import app.ops.PreferenceHelper;

@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest {

    private App app;
    private BillDao billDao;
    /** The saved bills, oldest first. */
    private final List<Bill> saved = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Paging loads on the IO executor and the list adapter diffs on its own; here both run in
        // place, on this thread, so each load is done on return.
        Field diffExecutor = AsyncDifferConfig.Builder.class.getDeclaredField("sDiffExecutor");
        diffExecutor.setAccessible(true);
        diffExecutor.set(null, (Executor) Runnable::run);
        // isMainThread returning true lets main-thread checks pass for work that now runs on the
        // calling thread.
        ArchTaskExecutor.getInstance().setDelegate(new TaskExecutor() {
            @Override
            public void executeOnDiskIO(Runnable runnable) {
                runnable.run();
            }

            @Override
            public void postToMainThread(Runnable runnable) {
                runnable.run();
            }

            @Override
            public boolean isMainThread() {
                return true;
            }
        });
        app = (App) RuntimeEnvironment.getApplication();
        billDao = app.getDaoSession().getBillDao();
    }

    @After
    public void tearDown() throws Exception {
        // Passing null returns ArchTaskExecutor to its default executor for the next test.
        ArchTaskExecutor.getInstance().setDelegate(null);
        TestSupport.reset();
    }

    private void saveBills(String... names) {
        for (String name : names) {
            Bill bill = BillDataOps.createBill(app);
            bill.setName(name);
            // Each bill is dated one minute after the previous one. The third saved bill gets
            // 1_600_000_000_000 + 2 * 60_000, so date order equals save order.
            bill.setDate(new Date(1_600_000_000_000L + saved.size() * 60_000L));
            BillDataOps.updateBill(app, bill);
            saved.add(bill);
        }
    }

    private MainActivity start() {
        PreferenceHelper.putBoolean(app, "onboardingPageShown", true); // past the intro of the first start
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static RecyclerView list(MainActivity activity) {
        // Default 1080 by 1920 layout; the scrolling test passes a smaller height.
        return list(activity, 1920);
    }

    /** The history list laid out at the given height. */
    private static RecyclerView list(MainActivity activity, int height) {
        // Measuring and laying out at exact sizes binds the rows so that view holders can be
        // looked up. Tests call this again after every change so the rows reflect it.
        RecyclerView list = activity.findViewById(R.id.recycle_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, height);
        return list;
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // getCurrentList holds every loaded bill, not only the rows on screen, so all 15 bills can
        // be counted at once.
        for (Bill bill : ((BillListAdapter) list.getAdapter()).getCurrentList()) {
            names.add(bill.getName());
        }
        return names;
    }

    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static AlertDialog renameDialog(RecyclerView list, int position) {
        // The row's rename control opens the dialog, which is read back as the latest dialog
        // Robolectric recorded.
        row(list, position).findViewById(R.id.billRenameView).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void historyListsBillsNewestFirstPageAfterPage() {
        for (int i = 1; i <= 15; i++) {
            saveBills("Bill " + i);
        }
        RecyclerView list = list(start());

        List<String> names = names(list);
        assertEquals(15, names.size());
        // Bill 15 has the latest date, so it leads the list and Bill 1 ends it.
        assertEquals("Bill 15", names.get(0));
        assertEquals("Bill 1", names.get(14));
    }

    @Test
    public void searchNarrowsTheListByName() {
        saveBills("Lunch at Mario's", "Dinner", "Team lunch", "Breakfast");
        MainActivity activity = start();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.search).getActionView();

        search.setQuery("lunch", true);
        ShadowLooper.idleMainLooper();

        // Matching ignores case and keeps newest first: "Team lunch" was saved after "Lunch at
        // Mario's", while "Dinner" and "Breakfast" drop out.
        assertEquals(List.of("Team lunch", "Lunch at Mario's"), names(list(activity)));
    }

    @Test
    public void renamingSavesTheRenamedBillNotTheActiveOne() {
        saveBills("Old name", "Active");
        MainActivity activity = start();
        // Making "Active" the current bill shows that the dialog edits the bill of its own row,
        // not this one.
        activity.setBill(saved.get(1));
        RecyclerView list = list(activity);

        // Position 1 is "Old name", because the newer bill, "Active", sits at position 0.
        AlertDialog dialog = renameDialog(list, 1);
        EditText edit = findEditText(dialog);
        edit.setText("New name");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Detaching clears the DAO's cached entities, so load reads the stored rows instead of
        // returning the objects changed in memory.
        billDao.detachAll();
        assertEquals("New name", billDao.load(saved.get(0).getId()).getName());
        assertEquals("Active", billDao.load(saved.get(1).getId()).getName());
        assertEquals("Active", activity.peekBill().getName());
    }

    @Test
    public void deletingFromTheDialogOrTheSwipedRowRemovesTheBill() {
        saveBills("First", "Second", "Third");
        MainActivity activity = start();
        // The newest bill, "Third", becomes the active bill and sits at position 0.
        activity.setBill(saved.get(2));
        RecyclerView list = list(activity);

        // Rename dialog, Delete button: the active bill is deleted and let go.
        renameDialog(list, 0).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        list = list(activity);
        assertEquals(List.of("Second", "First"), names(list));
        assertNull(billDao.load(saved.get(2).getId()));
        assertNull(activity.peekBill());

        // A swiped row shows the trash control, which deletes it.
        ((BillListAdapter) list.getAdapter()).selectItem(1);
        // Position 1 is now "First". Laying out again binds its swiped state before its control is
        // clicked.
        list = list(activity);
        row(list, 1).findViewById(R.id.cancelDeleteView).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Second"), names(list(activity)));
        assertNull(billDao.load(saved.get(0).getId()));
    }

    @Test
    public void tappingARowOpensItsBillAlsoAfterScrolling() {
        for (int i = 1; i <= 15; i++) {
            saveBills("Bill " + i);
        }
        MainActivity activity = start();
        // At 300 pixels only part of the list is laid out. Scrolling by 1200 pixels and laying out
        // again binds rows further down.
        RecyclerView list = list(activity, 300);
        list.scrollBy(0, 1200);
        list = list(activity, 300);

        row(list, 11).performClick();
        // Position 11 of 15 newest-first rows is Bill 4, which is saved index 14 - 11 = 3.
        assertEquals(saved.get(3).getId(), activity.peekBill().getId());
    }

    @Test
    public void afterProLapsesOnlyTheTwoNewestBillsOpen() {
        saveBills("Oldest", "Middle", "Newest");
        // With wasPremium set, the history opens only the two newest bills.
        PreferenceHelper.putBoolean(app, "wasPremium", true);

        // The third bill asks for the Pro offer instead of opening.
        MainActivity activity = start();
        row(list(activity), 2).performClick();
        // No bill became active, so the oldest row did not open.
        assertNull(activity.peekBill());

        // A new activity is built so that the next tap happens on a freshly shown history list.
        activity = start();
        row(list(activity), 1).performClick();
        assertEquals(saved.get(1).getId(), activity.peekBill().getId());
    }

    private static EditText findEditText(AlertDialog dialog) {
        // The rename field is the first child of the layout that holds the dialog's error view.
        return (EditText) ((ViewGroup) dialog.findViewById(R.id.renameDialogError).getParent()).getChildAt(0);
    }
}
