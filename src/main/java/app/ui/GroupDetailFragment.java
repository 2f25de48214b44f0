/*
 * Shows one group's members and lets the user add, remove, edit and rename. Users can be added by
 * typing a name or by picking a saved user from a dropdown of everyone not yet in the group.
 * onAttach stores the host activity, and onCreateView reads the group from the arguments, loads
 * the other groups and builds the views in setupViews. The member list and the suggestions share
 * state: allUsers and userNames hold the non-members, so a user moves between the list and the
 * dropdown on each add or remove. The pencil menu item opens a rename dialog that rejects empty
 * names and names of other groups.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brarilor.mobile.splitcheck.R;
import com.brarilor.mobile.splitcheck.dao.Group;
import com.brarilor.mobile.splitcheck.dao.User;
import com.brarilor.mobile.splitcheck.ui.MainActivity;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.view.IconicsButton;

import app.adapter.SwipeSelectCallback;
import app.adapter.UserListAdapter;

import app.ops.AppUtils;
import app.ops.BillDataOps;

import java.util.List;

public class GroupDetailFragment extends Fragment {

    private AutoCompleteTextView userInput;
    private RecyclerView membersList;
    /**
     * Saved users who are not members of this group; each can be picked from the dropdown by name.
     */
    private List<User> allUsers;
    /**
     * Names shown in the dropdown. The dropdown holds its own array copy, so every change here
     * must be followed by updateSuggestions before it shows.
     */
    private List<String> userNames;
    private IconicsButton addButton;
    private MainActivity activity;
    private Group group;
    /**
     * Found in onCreateOptionsMenu; onPrepareOptionsMenu attaches the rename action to it.
     */
    private MenuItem editItem;
    private View rootView;
    /**
     * Every saved group except the one shown, used to reject a rename to a name another group
     * already has.
     */
    private List<Group> groups;

    /**
     * Does nothing while a row is being edited. If a user outside the group already has this name,
     * that user is reused and the user is dropped from the suggestions. The user is added to
     * the list and the input cleared only if the save succeeds; otherwise an error is shown.
     */
    private void addUserFromInput(UserListAdapter adapter, List<User> allUsers) {
        if (adapter.isEditing()) {
            return;
        }
        String userName = getInputText();
        if (AppUtils.isValidName(userName)
                && !adapter.containsName("", userName)) {
            User user = new User();
            user.setName(userName);

            //Check if we can reuse an existing user (with same name)
            User existingUser = User.getUserByName(userName, allUsers);
            boolean userIsNew = existingUser == null;
            if (!userIsNew) {
                //Remove user from suggestions
                removeUserFromSuggestions(existingUser);
                //Turn current user into existing user
                user = existingUser;
            }
            if (BillDataOps.addUserToGroup(activity.getApplication(), group.getId(), userIsNew, user)) {
                adapter.addUser(user);
                membersList.scrollToPosition(adapter.getItemCount() - 1);
                userInput.setText("");
            } else {
                AppUtils.showAddUserError(getContext());
            }
        }
    }

    /**
     * Sets group from the "groupParameter" parcelable. onCreateView calls this before anything
     * reads group; without arguments group stays unset.
     */
    private void readGroupArgument() {
        Bundle bundle = this.getArguments();

        if (bundle != null) {
            group = (Group) bundle.getParcelable("groupParameter");
        }

    }

    /**
     * All add paths read the text through this, so the button state and the saved name are checked
     * against the same normalized string.
     */
    private String getInputText() {
        return AppUtils.normalizeInput(userInput.getText().toString());
    }


    private void setupViews() {

        // Suggestions start as every saved user minus the current members.
        allUsers = activity.getDaoSession().getUserDao().loadAll();
        allUsers.removeAll(group.getUsers());
        userNames = User.getAllUserNames(null, allUsers);

        //Users names
        userInput = (AutoCompleteTextView) rootView.findViewById(R.id.userInput);


        //Add button
        addButton = (IconicsButton) rootView.findViewById(R.id.addUserButton);
        // The add button starts disabled and dimmed; the text watcher below enables it once a
        // valid, unused name is typed.
        addButton.setEnabled(false);
        addButton.setAlpha(0.5f);


        //Users list
        membersList = (RecyclerView) rootView.findViewById(R.id.idUsersList);
        // The reverse layout puts position 0 at the bottom, so the newest member sits at the far
        // end; scrolling to getItemCount() - 1 brings it into view.
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, true);
        membersList.setLayoutManager(layoutManager);
        membersList.setItemAnimator(new DefaultItemAnimator());
        membersList.setNestedScrollingEnabled(false);

        group.resetUsers();
        final UserListAdapter adapter = new UserListAdapter(group.getUsers()) {

            @Override
            public boolean isNameTaken(String name) {
                return BillDataOps.userNameExists(activity.getApplication(), name);
            }

            @Override
            public void onUserRemoved(User user) {
                // The adapter may call this after the fragment is detached, so it returns early
                // without an activity. Only a removal that is saved returns the user to the
                // suggestions.
                if (activity == null) {
                    return;
                }
                if (BillDataOps.removeUserFromGroup(activity.getApplication(), group, user)) {
                    allUsers.add(user);
                    userNames.add(user.getName());
                    updateSuggestions(userInput, userNames);
                }
            }

            @Override
            public boolean saveUser(User user) {
                // With no activity attached, false is returned and nothing is written.
                if (activity != null) {
                    return BillDataOps.updateUser(activity.getApplication(), user);
                }
                return false;
            }
        };

        DividerItemDecoration divider = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
        divider.setDrawable(activity.getResources().getDrawable(R.drawable.item_divider));
        membersList.addItemDecoration(divider);

        SwipeSelectCallback callback = new SwipeSelectCallback(adapter);

        ItemTouchHelper helper = new ItemTouchHelper(callback);
        helper.attachToRecyclerView(membersList);

        membersList.setAdapter(adapter);

        updateSuggestions(userInput, userNames);


        // Each handler takes the adapter so all of them act on the same member list.
        userInput.setOnItemClickListener((parent, view, position, id) -> onSuggestionClicked(adapter, parent, view, position, id));
        userInput.setOnKeyListener((view, keyCode, event) -> onInputKey(adapter, view, keyCode, event));
        userInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same test as onAddClicked and onInputKey: a valid name not already in the list
                // enables the button at full opacity; anything else disables and dims it.
                String userName = AppUtils.normalizeInput(s.toString());
                if (AppUtils.isValidName(userName) && !adapter.containsName("", userName)) {
                    addButton.setEnabled(true);
                    addButton.setAlpha(1f);
                } else {
                    addButton.setEnabled(false);
                    addButton.setAlpha(0.5f);
                }

            }
        });
        userInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the dropdown on a tap, but only while the fragment is attached to the
                // activity.
                if (isAdded() && activity != null) {
                    userInput.showDropDown();
                }
            }
        });
        userInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // hasFocus is not checked, so this runs both when the field gains and when it
                // loses focus.
                if (isAdded() && activity != null) {
                    userInput.showDropDown();
                }
            }
        });


        addButton.setOnClickListener(view -> onAddClicked(adapter, view));

        // Opens with the newest member in view.
        membersList.scrollToPosition(adapter.getItemCount() - 1);
    }

    /**
     * The name comes from allUsers, so the user already exists and is saved with userIsNew false.
     * The user leaves the suggestions and joins the list only when the save succeeds; an unknown
     * name does nothing.
     */
    private void onSuggestionClicked(UserListAdapter adapter, AdapterView parent, View view, int position, long id) {
        String selectedName = (String) parent.getItemAtPosition(position);
        // This is a user selection. Add it to the adapter
        User user = User.getUserByName(selectedName, allUsers);
        if (user != null && BillDataOps.addUserToGroup(activity.getApplication(), group.getId(), false, user)) {
            removeUserFromSuggestions(user);
            adapter.addUser(user);
            userInput.setText("");
        }

    }

    /**
     * Consumes only the Enter key-down with a valid, unused name; it then adds the user, hides the
     * keyboard and clears focus. Every other key returns false, so the field handles it as usual.
     */
    private boolean onInputKey(UserListAdapter adapter, View view, int keyCode, KeyEvent keyEvent) {
        if ((keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
            String userName = getInputText();
            if (AppUtils.isValidName(userName) && !adapter.containsName("", userName)) {
                addUserFromInput(adapter, allUsers);
                AppUtils.hideKeyboard(activity);
                userInput.clearFocus();
                return true;
            }
        }
        return false;
    }

    /**
     * Repeats the validity check, so a click does nothing unless the typed name is valid and
     * unused.
     */
    private void onAddClicked(UserListAdapter adapter, View view) {
        String userName = getInputText();
        if (AppUtils.isValidName(userName) && !adapter.containsName("", userName)) {
            addUserFromInput(adapter, allUsers);
        }
    }

    private void onRenameConfirmed(EditText renameInput, DialogInterface dialog, int id) {
        renameGroup(AppUtils.normalizeInput(renameInput.getText().toString()));
    }

    /**
     * Enter confirms only while the positive button is enabled, so the keyboard follows the same
     * validation as the button. The dialog is then closed by hand, since a key press does not
     * dismiss it as a button click does.
     */
    private boolean onRenameKey(AlertDialog renameDialog, EditText renameInput, View view, int keyCode, KeyEvent keyEvent) {
        if ((keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (keyEvent.getAction() == KeyEvent.ACTION_DOWN)
                && renameDialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled()) {
            renameGroup(AppUtils.normalizeInput(renameInput.getText().toString()));
            renameDialog.dismiss();
            return true;
        }
        return false;
    }

    /**
     * Drops the user from both suggestion lists, then rebuilds the dropdown so the name disappears
     * at once.
     */
    private void removeUserFromSuggestions(User user) {
        allUsers.remove(user);
        userNames.remove(user.getName());
        updateSuggestions(userInput, userNames);
    }

    /**
     * Updates the in-memory group, stores it and shows the new name in the toolbar; the toolbar
     * changes whatever updateGroup returns.
     */
    private void renameGroup(String groupName) {
        group.setName(groupName);
        BillDataOps.updateGroup(activity.getApplication(), group);
        activity.setToolbarTitle(group.getName());
    }

    private void showRenameDialog(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout dialogLayout = (LinearLayout) inflater.inflate(R.layout.rename_group_dialog, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        // The rename field must be the first child of the dialog layout.
        EditText renameInput = (EditText) dialogLayout.getChildAt(0);
        TextView renameError = (TextView) dialogLayout.findViewById(R.id.renameError);
        dialogBuilder.setView(dialogLayout)
                .setTitle(context.getString(R.string.rename_group))
                .setPositiveButton(context.getResources().getString(R.string.log_action_rename), (dialog, id) -> onRenameConfirmed(renameInput, dialog, id))
                .setNegativeButton(context.getResources().getString(R.string.dish_dialog_cancel), null);

        final AlertDialog renameDialog = dialogBuilder.create();

        renameInput.setText(group.getName());
        renameInput.setSelection(renameInput.getText().length()); //Set cursor to end
        // Kept so that leaving the current name unchanged is not reported as taken.
        final String originalGroupName = group.getName();


        renameInput.setOnKeyListener((view, keyCode, keyEvent) -> onRenameKey(renameDialog, renameInput, view, keyCode, keyEvent));
        // Attached after the initial setText, so it first runs on the user's edits, once the
        // dialog has been shown and its buttons exist.
        renameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String groupName = AppUtils.normalizeInput(renameInput.getText().toString());
                // An empty name disables confirming and shows the error.
                if (groupName.isEmpty()) {
                    renameDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    renameError.setVisibility(View.VISIBLE);
                    return;
                }
                if (isGroupNameTaken(originalGroupName, groupName)) {
                    renameDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    renameError.setVisibility(View.VISIBLE);
                } else {
                    renameDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                    renameError.setVisibility(View.GONE);
                }

            }
        });

        try {
            if (renameDialog.getWindow() != null) {
                // Asks for the soft keyboard to open along with the dialog.
                renameDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
            renameDialog.show();
            renameInput.requestFocus();
        } catch (Exception e) {
            // failure to show the dialog is ignored
        }
    }

    /**
     * Builds a new dropdown adapter from an array copy of the list, so later changes to the list
     * need another call.
     */
    private void updateSuggestions(AutoCompleteTextView inputField, List<String> suggestions) {
        ArrayAdapter<Object> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_dropdown_item_1line,
                suggestions.toArray());
        inputField.setAdapter(adapter);
    }

    /**
     * Keeping the original name is always allowed. Otherwise any other group with exactly the same
     * name blocks it: with groups "Trip" and "Flat" and original "Home", "Trip" is taken, "Home"
     * and "trip" are not, because equals is case-sensitive.
     */
    public boolean isGroupNameTaken(String originalName, String newName) {
        if (originalName.equals(newName)) {
            return false;
        }
        for (Group group : groups) {
            if (group.getName().equals(newName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreateOptionsMenu(android.view.Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.menu_group_detail, menu);
        editItem = menu.findItem(R.id.edit);
        AppUtils.setMenuIcon(editItem, CommunityMaterial.Icon2.cmd_pencil, activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_group_detail, container, false);
        readGroupArgument();

        groups = activity.getDaoSession().getGroupDao().loadAll();
        // The group being shown is left out so its own name never counts as taken.
        groups.remove(group);

        activity.setToolbarTitle(group.getName());
        // Reset in onDestroyView, so the drawer indicator is on only while this view exists.
        activity.setDrawerIndicator(true);
        setHasOptionsMenu(true);


        setupViews();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        activity.setDrawerIndicator(false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a MainActivity host is kept; every other method reaches the activity through this
        // field.
        if (context instanceof MainActivity) {
            this.activity = (MainActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach; callbacks that may run later check for null.
        this.activity = null;

    }

    @Override
    public void onPrepareOptionsMenu(android.view.Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Null until onCreateOptionsMenu has run, in which case no listener is attached.
        if (editItem != null) {
            editItem
                    .setOnMenuItemClickListener(
                            new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    showRenameDialog(getContext());
                                    return true;
                                }
                            }
                    );
        }
    }

}
