/*
 * Tests the screen of one group, reached by clicking the group's row on the Groups screen. setUp
 * stores the groups Family and Work, with Bob and Carl in Work only, and opens Family. The tests
 * add members by typing or by picking a suggestion, rename and remove members, and rename the
 * group. They also cover leaving back to the group list. Stored members are read again from the
 * database after each change. Row lookup helpers come from GroupManageFragmentTest.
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
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;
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
import app.nav.Screen;
import app.ops.BillDataOps;

@RunWith(RobolectricTestRunner.class)
public class GroupDetailFragmentTest {

    private MainActivity activity;
    private App app;
    private Group family;
    private Group work;
    private AutoCompleteTextView input;
    private RecyclerView members;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = (App) activity.getApplication();
        family = GroupManageFragmentTest.group("Family");
        work = GroupManageFragmentTest.group("Work");
        BillDataOps.insertGroup(app, family);
        BillDataOps.insertGroup(app, work);
        // Bob and Carl belong to Work only, so on Family's screen they appear as suggestions.
        for (String name : new String[]{"Bob", "Carl"}) {
            User user = new User();
            user.setName(name);
            BillDataOps.addUserToGroup(app, work.getId(), true, user);
        }
        // The group is opened from the Groups screen.
        activity.navigateTo(Screen.GROUPS);
        shadowOf(Looper.getMainLooper()).idle();
        // Family is opened as a user would, by clicking its row, which also sets the toolbar.
        GroupManageFragmentTest.row(activity.findViewById(R.id.groups_list), "Family")
                .findViewById(R.id.mainLinearLayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        input = activity.findViewById(R.id.userInput);
        members = activity.findViewById(R.id.idUsersList);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    private List<String> savedMembers() {
        Group group = app.getDaoSession().getGroupDao().load(family.getId());
        // resetUsers drops the entity's cached member list, so getUsers queries the database
        // again.
        group.resetUsers();
        List<String> names = new ArrayList<>();
        for (User user : group.getUsers()) {
            names.add(user.getName());
        }
        Collections.sort(names);
        return names;
    }

    private List<String> suggestions() {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = input.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add((String) adapter.getItem(i));
        }
        return names;
    }

    private void addTyped(String name) {
        input.setText(name);
        activity.findViewById(R.id.addUserButton).performClick();
    }

    /**
     * Selecting the row must show its delete view. The click on cancelDeleteView then removes the
     * member.
     */
    private void removeMember(String name) {
        int position = members.getChildAdapterPosition(GroupManageFragmentTest.row(members, name));
        ((ItemSelection) members.getAdapter()).selectItem(position);
        View row = GroupManageFragmentTest.rowAt(members, position);
        assertEquals(View.VISIBLE, row.findViewById(R.id.deleteUserView).getVisibility());
        row.findViewById(R.id.cancelDeleteView).performClick();
    }

    /**
     * The dialog's name field is the first child of the parent of its error view.
     */
    private static EditText dialogInput(AlertDialog dialog, int errorId) {
        return (EditText) ((ViewGroup) dialog.findViewById(errorId).getParent()).getChildAt(0);
    }

    @Test
    public void membersAreAddedRenamedAndRemovedAndTheGroupRenamed() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Family", toolbar.getTitle());
        // A progress of 1 draws the drawer toggle as a back arrow, and 0 as the hamburger.
        assertEquals(1f, ((DrawerArrowDrawable) toolbar.getNavigationIcon()).getProgress(), 0f);
        assertEquals(List.of("Bob", "Carl"), suggestions());

        addTyped("Ann");
        // The box is cleared after a successful add.
        assertEquals("", input.getText().toString());
        ListView dropDown = new ListView(activity);
        dropDown.setAdapter(input.getAdapter());
        // Index 1 of the suggestions Bob and Carl picks Carl.
        input.getOnItemClickListener().onItemClick(dropDown, null, 1, 1);
        assertEquals(List.of("Ann", "Carl"), savedMembers());
        assertEquals(List.of("Bob"), suggestions());

        GroupManageFragmentTest.row(members, "Ann").findViewById(R.id.userRenameView).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialogInput(dialog, R.id.renameDialogError).setText("Anna");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        removeMember("Carl");
        assertEquals(List.of("Anna"), savedMembers());
        // A removed member returns to the suggestions. Anna, renamed, stays the only member.
        assertEquals(List.of("Bob", "Carl"), suggestions());

        // Renaming the group refuses the name of another group.
        toolbar.getMenu().performIdentifierAction(R.id.edit, 0);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText groupName = dialogInput(dialog, R.id.renameError);
        groupName.setText("Work");
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // The outer and double spaces are collapsed, so the group is saved as "Old friends".
        groupName.setText(" Old  friends");
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Old friends", toolbar.getTitle());
        assertEquals("Old friends", app.getDaoSession().getGroupDao().load(family.getId()).getName());

        // The back arrow returns to the groups, where the drawer's hamburger is back.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Groups", toolbar.getTitle());
        assertEquals(0f, ((DrawerArrowDrawable) toolbar.getNavigationIcon()).getProgress(), 0f);
    }

    @Test
    public void oneMemberOfTwoSelectedIsRemoved() {
        addTyped("Ann");
        addTyped("Eve");
        ((ItemSelection) members.getAdapter()).selectItem(1);
        removeMember("Ann");
        assertEquals(List.of("Eve"), savedMembers());
        assertEquals(1, members.getAdapter().getItemCount());
    }

    @Test
    public void aTypedExistingPersonIsTheSavedUserAndCanBeRemoved() {
        // Typing a saved person's name adds that saved user, which is why Bob leaves the
        // suggestions.
        addTyped("Bob");
        assertEquals(List.of("Bob"), savedMembers());
        assertEquals(List.of("Carl"), suggestions());
        removeMember("Bob");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), savedMembers());
        // Removing Bob from Family leaves Work's own two members untouched.
        assertEquals(2, app.getDaoSession().getGroupDao().load(work.getId()).getUsers().size());
    }
}
