/*
 * Tests the screen that adds people to the current bill. The name box can be typed into, or one of
 * its suggestions can be picked: a saved person or a group. setUp saves Zoe through another bill
 * and puts Bob and Carl in the group Work, then opens the people screen of the activity's own
 * bill. Helpers read the suggestions, the stored people of the bill and the count of saved users
 * by name. They also lay the RecyclerView out by hand so its rows can be found and clicked.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.brarilor.mobile.splitcheck.R;
import com.brarilor.mobile.splitcheck.dao.Group;
import com.brarilor.mobile.splitcheck.dao.User;
import com.brarilor.mobile.splitcheck.ui.App;
import com.brarilor.mobile.splitcheck.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.TestSupport;
import app.adapter.ItemSelection;
import app.ops.BillDataOps;

@RunWith(RobolectricTestRunner.class)
public class AddUserFragmentTest {

    private MainActivity activity;
    private App app;
    private AutoCompleteTextView input;
    private RecyclerView people;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = (App) activity.getApplication();
        // Zoe is saved from an earlier bill; Bob and Carl are the group Work.
        User zoe = new User();
        zoe.setName("Zoe");
        // Zoe goes onto a separate, newly created bill, so she is a saved user but is not on the
        // bill the screen opens.
        BillDataOps.addUserToBill(app, BillDataOps.createBill(app), zoe, true, false);
        Group work = new Group();
        work.setName("Work");
        BillDataOps.insertGroup(app, work);
        for (String name : new String[]{"Bob", "Carl"}) {
            User user = new User();
            user.setName(name);
            BillDataOps.addUserToGroup(app, work.getId(), true, user);
        }
        activity.showCheckPage();
        shadowOf(Looper.getMainLooper()).idle();
        // Opens the add-people screen; the idle lets its views be created before they are looked
        // up.
        activity.findViewById(R.id.people_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        input = activity.findViewById(R.id.name_input);
        people = activity.findViewById(R.id.users_list);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    private void addTyped(String name) {
        input.setText(name);
        activity.findViewById(R.id.add_user_button).performClick();
    }

    /**
     * The suggestion popup is never shown, so the item-click listener is called directly. It gets
     * a throwaway ListView backed by the same adapter and the suggestion's index in the current
     * list.
     */
    private void pick(String suggestion) {
        ListView dropDown = new ListView(activity);
        dropDown.setAdapter(input.getAdapter());
        input.getOnItemClickListener().onItemClick(dropDown, null, suggestions().indexOf(suggestion), 0);
    }

    private List<String> suggestions() {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = input.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add((String) adapter.getItem(i));
        }
        return names;
    }

    /** The people of the bill as stored. */
    private List<String> stored() {
        List<String> names = new ArrayList<>();
        for (User user : app.getDaoSession().getUserDao()._queryBill_UsersInBill(activity.getBill().getId())) {
            names.add(user.getName());
        }
        Collections.sort(names);
        return names;
    }

    private int savedUsersNamed(String name) {
        int count = 0;
        for (User user : app.getDaoSession().getUserDao().loadAll()) {
            count += name.equals(user.getName()) ? 1 : 0;
        }
        return count;
    }

    /**
     * Robolectric gives the list no real layout pass, so it is measured and laid out at 480×1600
     * by hand. The idle first applies pending adapter changes, so the children match the data.
     */
    private void layout() {
        shadowOf(Looper.getMainLooper()).idle();
        people.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        people.layout(0, 0, 480, 1600);
    }

    /**
     * Searches only the children that are laid out; it fails the test if no row shows the name.
     */
    private View row(String name) {
        layout();
        for (int i = 0; i < people.getChildCount(); i++) {
            if (name.contentEquals(((TextView) people.getChildAt(i).findViewById(R.id.user_name)).getText())) {
                return people.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** A swipe selects the row, its delete button removes the person. */
    private void remove(String name) {
        // The position is taken from the row view before anything changes. After the selection the
        // list is laid out again, so the rebound holder shows its delete button before the click.
        int position = people.getChildAdapterPosition(row(name));
        ((ItemSelection) people.getAdapter()).selectItem(position);
        layout();
        people.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void typedSavedAndGroupPeopleJoinTheBillAndAreRenamed() {
        // Saved people and the group are offered together in this order, the group entry marked
        // "(group)".
        assertEquals(List.of("Bob", "Carl", "Work (group)", "Zoe"), suggestions());
        // Outer spaces are trimmed and the inner double space becomes one, giving "Ann Lee".
        addTyped(" Ann  Lee ");
        pick("Zoe");
        // Picking the group adds each of its members, Bob and Carl, not the group itself.
        pick("Work (group)");
        assertEquals(List.of("Ann Lee", "Bob", "Carl", "Zoe"), stored());
        assertEquals(4, people.getAdapter().getItemCount());
        // Picking saved Zoe puts her existing user row on the bill instead of a copy.
        assertEquals(1, savedUsersNamed("Zoe"));
        // People already on the bill drop out of the suggestions; the group entry stays.
        assertEquals(List.of("Work (group)"), suggestions());
        assertEquals(View.GONE, activity.findViewById(R.id.empty_hint).getVisibility());

        // A name already on the bill cannot be added again, nor be given by a rename.
        input.setText("Bob");
        assertFalse(activity.findViewById(R.id.add_user_button).isEnabled());
        row("Ann Lee").findViewById(R.id.edit).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The rename field is the first child of the error text's parent.
        EditText name = (EditText) ((ViewGroup) dialog.findViewById(R.id.error_text).getParent()).getChildAt(0);
        name.setText("Bob");
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        name.setText("Ann");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Ann", "Bob", "Carl", "Zoe"), stored());
    }

    @Test
    public void aNumberOfPeopleIsGenerated() {
        TextView count = activity.findViewById(R.id.empty_hint_user_count);
        activity.findViewById(R.id.plus_user).performClick();
        activity.findViewById(R.id.plus_user).performClick();
        activity.findViewById(R.id.minus_user).performClick();
        assertEquals("3", count.getText().toString());
        activity.findViewById(R.id.add_users).performClick();
        assertEquals(List.of("Person 1", "Person 2", "Person 3"), stored());
        assertEquals(View.GONE, activity.findViewById(R.id.empty_hint).getVisibility());
    }

    @Test
    public void onePersonOfTwoSelectedIsRemoved() {
        addTyped("Ann");
        addTyped("Eve");
        ((ItemSelection) people.getAdapter()).selectItem(1);
        remove("Ann");
        assertEquals(List.of("Eve"), stored());
        assertEquals(1, people.getAdapter().getItemCount());
    }

    @Test
    public void aRemovedPersonCanBeAddedAgain() {
        addTyped("Ann");
        addTyped("Zoe");
        remove("Ann");
        // Ann's user row went with her; Zoe's stays for her other bill and is suggested again.
        remove("Zoe");
        // Ann's user row was deleted with her, since she was on no other bill, while Zoe's row
        // remains.
        assertEquals(0, savedUsersNamed("Ann"));
        assertEquals(1, savedUsersNamed("Zoe"));
        assertTrue(suggestions().contains("Zoe"));
        assertEquals(0, people.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_hint).getVisibility());

        // A removed name may be typed again, and it creates exactly one new user row.
        addTyped("Ann");
        assertEquals(List.of("Ann"), stored());
        assertEquals(1, savedUsersNamed("Ann"));
        assertEquals(1, people.getAdapter().getItemCount());
    }
}
