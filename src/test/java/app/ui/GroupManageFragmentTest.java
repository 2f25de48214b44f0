/*
 * Drives the group-management screen of a real activity under Robolectric and checks results both
 * in the visible list and in the groups stored through the app's DAO session. Each test first
 * inserts a "Family" group, then navigates to the groups screen and idles the main looper before
 * touching any views. The static helpers measure and lay out the RecyclerView at a fixed 480 by
 * 800 size so that row views exist to be found. tearDown resets shared test state after every
 * test.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.brarilor.mobile.splitcheck.R;
import com.brarilor.mobile.splitcheck.dao.Group;
import com.brarilor.mobile.splitcheck.ui.App;
import com.brarilor.mobile.splitcheck.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import app.TestSupport;
import app.adapter.ItemSelection;
import app.nav.Screen;
import app.ops.BillDataOps;

@RunWith(RobolectricTestRunner.class)
public class GroupManageFragmentTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    /**
     * Builds a group holding only a name and does not store it; callers pass it to
     * BillDataOps.insertGroup.
     */
    static Group group(String name) {
        Group group = new Group();
        group.setName(name);
        return group;
    }

    /**
     * Runs pending main-looper work, then measures and lays out the list at exactly 480 by 800.
     * Without this layout pass the RecyclerView has no attached children or view holders to look
     * up.
     */
    static void idle(RecyclerView list) {
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    /**
     * The position must be among the rows this layout attaches, since
     * findViewHolderForAdapterPosition has no holder for rows off screen.
     */
    static View rowAt(RecyclerView list, int position) {
        idle(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row showing the given name. */
    static View row(RecyclerView list, String name) {
        idle(list);
        // Only attached children are searched, so the named row must fit in the laid-out area;
        // otherwise the AssertionError below is thrown.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.nameView)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Reads every stored group straight from the DAO, so the assertions see what was persisted
     * rather than what the adapter shows. The test indexes the result by insertion order, with
     * Family first.
     */
    private List<Group> savedGroups() {
        return ((App) activity.getApplication()).getDaoSession().getGroupDao().loadAll();
    }

    @Test
    public void groupsAreAddedRenamedAndDeleted() {
        BillDataOps.insertGroup(activity.getApplication(), group("Family"));
        activity.navigateTo(Screen.GROUPS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Groups", activity.getSupportActionBar().getTitle());
        EditText input = activity.findViewById(R.id.name_input);
        View add = activity.findViewById(R.id.add_user_button);
        RecyclerView list = activity.findViewById(R.id.groups_list);

        // Surrounding spaces are ignored when checking for a duplicate, so a padded "Family"
        // leaves add disabled, while a new name enables it.
        input.setText("  Family ");
        assertFalse(add.isEnabled());
        input.setText(" Work   friends ");
        assertTrue(add.isEnabled());
        add.performClick();
        // Adding clears the field and stores the name trimmed, with its inner run of spaces
        // collapsed: " Work   friends " becomes "Work friends".
        assertEquals("", input.getText().toString());
        assertEquals("Work friends", savedGroups().get(1).getName());

        // Renaming: a name another group has is refused, a new one is saved.
        row(list, "Work friends").findViewById(R.id.userRenameView).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The rename field is found as the first child of the layout that holds the dialog's error
        // view.
        EditText renameEdit = (EditText) ((ViewGroup) dialog.findViewById(R.id.renameDialogError).getParent()).getChildAt(0);
        renameEdit.setText("Family");
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.renameDialogError).getVisibility());
        renameEdit.setText("Colleagues");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idle before reading the DAO so that work queued by the positive button has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Colleagues", savedGroups().get(1).getName());

        // A swiped row shows both its delete and its cancel control; delete removes the group.
        ((ItemSelection) list.getAdapter()).selectItem(0);
        View familyRow = rowAt(list, 0);
        assertEquals(View.VISIBLE, familyRow.findViewById(R.id.deleteUserView).getVisibility());
        // Clicking this row's cancelDeleteView control is what removes Family, leaving Colleagues
        // as the only stored group and the only list item.
        familyRow.findViewById(R.id.cancelDeleteView).performClick();
        idle(list);
        assertEquals(1, savedGroups().size());
        assertEquals("Colleagues", savedGroups().get(0).getName());
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void aLongPressRenamesTheGroupWithoutOpeningIt() {
        BillDataOps.insertGroup(activity.getApplication(), group("Family"));
        activity.navigateTo(Screen.GROUPS);
        shadowOf(Looper.getMainLooper()).idle();
        View row = row(activity.findViewById(R.id.groups_list), "Family").findViewById(R.id.mainLinearLayout);
        // Both events share one down time, and a second of looper time passes between them, past
        // the platform's long-press timeout, so the release does not count as a click.
        long down = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        row.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The title still reads Groups, so the long press only opened the rename dialog and did
        // not navigate into the group.
        assertEquals("Groups", activity.getSupportActionBar().getTitle());
    }
}
