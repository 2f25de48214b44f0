/*
 * Lets the user put people on the current bill in three ways: by typing a name, by picking a
 * person or group from the autocomplete drop-down, or by adding a numbered batch from the
 * empty-list card. onAttach keeps the hosting MainActivity, and onCreateView inflates the layout
 * and runs setupViews, which loads all users and groups, builds the suggestion list and wires
 * every listener. Each add path ends in addUserByName, which reuses or creates a User, hands it to
 * BillDataOps and takes its name out of the shared userNames list, so the drop-down stops offering
 * it. Removing a row can put the name back.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.SwipeSelectCallback;

import app.nav.Screen;

import app.ops.AppUtils;
import app.ops.BillDataOps;

import com.brarilor.mobile.splitcheck.R;
import com.brarilor.mobile.splitcheck.dao.Group;
import com.brarilor.mobile.splitcheck.dao.User;
import com.brarilor.mobile.splitcheck.ui.MainActivity;
import com.mikepenz.iconics.view.IconicsButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AddUserFragment extends Fragment {
    /**
     * Host activity, set in onAttach and cleared in onDetach; callbacks that can fire after detach
     * check it for null.
     */
    private MainActivity mainActivity;

    /**
     * Turns a group suggestion such as "Friends (<group>)" back into "Friends" by deleting the
     * same localized suffix that setupViews appends.
     */
    private String stripGroupSuffix(String suggestion) {
        return suggestion.replace(" (" + getString(R.string.group) + ")", "");
    }

    /**
     * Finds the picked group by exact name among all stored groups and returns its members, minus
     * anyone whose name already appears on the bill. When no group matches, it returns an empty
     * list.
     */
    private List<User> getUnassignedGroupUsers(String pickedSuggestion) {
        Group g = Group.getGroupByName(stripGroupSuffix(pickedSuggestion), mainActivity.getDaoSession().getGroupDao().loadAll());
        List<User> groupUsers = new ArrayList<>();
        if (g != null) {
            g.resetUsers();
            groupUsers = g.getUsers();
            if (groupUsers.size() > 0) {
                // Matches are gathered and removed after the loop, because removing from
                // groupUsers while iterating it would throw ConcurrentModificationException.
                List<User> usersToRemove = new ArrayList<>();
                List<String> usersInBill = User.getAllUserNames(null, mainActivity.getBill().getUsersInBill());
                for (User u : groupUsers)
                    for (String s : usersInBill)
                        if (u.getName().equals(s)) usersToRemove.add(u);
                groupUsers.removeAll(usersToRemove);
            }
        }
        return groupUsers;
    }
    private View view;
    private AutoCompleteTextView nameInput;
    private IconicsButton addButton;
    private RecyclerView userList;
    private CardView emptyHint;
    private TextView emptyHintText;
    private UserListAdapter userAdapter;
    /**
     * Every stored user, loaded in setupViews; addUserByName appends newly created users here so
     * later lookups by name find them.
     */
    private List<User> allUsers;
    /**
     * Drop-down texts, built from users not on the bill plus one "name (<group>)" entry per group
     * with members; sorted only once, at setup.
     */
    private List<String> userNames;

    /**
     * Builds the bill's list with a vertical layout, dividers and swipe selection. The adapter's
     * callbacks feed removals and edits back into BillDataOps and the suggestion list.
     */
    private void setupUserList() {
        final LinearLayoutManager layoutManager = new LinearLayoutManager(mainActivity, LinearLayoutManager.VERTICAL, false);
        userList.setLayoutManager(layoutManager);
        userList.setItemAnimator(new DefaultItemAnimator());
        userList.setNestedScrollingEnabled(false);
        userAdapter = new UserListAdapter(mainActivity.getBill().getUsersInBill()) {
            @Override
            public boolean isReservedName(String name) {
                // A name still in the suggestions belongs to a stored user who is not on this
                // bill, so the adapter is told it is reserved.
                return userNames.contains(name);
            }

            @Override
            public void onUserRemoved(User user) {
                // A swipe can finish after the fragment has detached; with no host there is no
                // application or bill to update.
                if (mainActivity == null) return;
                BillDataOps.removeUserFromBill(mainActivity.getApplication(), mainActivity.getBill(), user);
                // If the removed person still exists as a stored user, their name goes back into
                // the drop-down so they can be re-added. It is appended, not sorted in.
                if (BillDataOps.userNameExists(mainActivity.getApplication(), user.getName())) {
                    userNames.add(user.getName());
                    refreshSuggestions(nameInput, userNames);
                } else {
                    // The user row is gone, so a new person of that name must be inserted anew.
                    allUsers.remove(user);
                }
                // Removing the last row brings back the empty hint card with its batch-add
                // controls.
                if (userAdapter.getItemCount() == 0) {
                    emptyHint.setVisibility(View.VISIBLE);
                    emptyHintText.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public boolean saveUser(User user) {
                return BillDataOps.updateUser(mainActivity.getApplication(), user);
            }
        };
        DividerItemDecoration itemDecorator = new DividerItemDecoration(mainActivity, LinearLayoutManager.VERTICAL);
        itemDecorator.setDrawable(mainActivity.getResources().getDrawable(R.drawable.divider));
        userAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                // Every insertion scrolls to the end so the newest user comes into view; the
                // position passed is the item count, one past the last index.
                layoutManager.smoothScrollToPosition(userList, null, userAdapter.getItemCount());
            }
        });
        userList.addItemDecoration(itemDecorator);
        SwipeSelectCallback c = new SwipeSelectCallback(userAdapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(c);
        touchHelper.attachToRecyclerView(userList);
        userList.setAdapter(userAdapter);
    }

    private void setupViews() {
        // Data is loaded before setupUserList, so userNames exists before the adapter's
        // isReservedName can read it.
        allUsers = mainActivity.getDaoSession().getUserDao().loadAll();
        List<Group> allGroups = mainActivity.getDaoSession().getGroupDao().loadAll();
        // Copied before removeAll, so subtracting the bill's members leaves allUsers holding every
        // stored user.
        List<User> nonBillUsers = new ArrayList<>(allUsers);
        nonBillUsers.removeAll(mainActivity.getBill().getUsersInBill());
        userNames = User.getAllUserNames(getString(R.string.chatbot_default_username), nonBillUsers);
        for (Group g : allGroups)
            if (g.getUsers().size() != 0) // Suggest only groups with users defined
                userNames.add(g.getName() + " (" + getString(R.string.group) + ")");
        Collections.sort(userNames);
        nameInput = (AutoCompleteTextView) view.findViewById(R.id.name_input);
        addButton = (IconicsButton) view.findViewById(R.id.add_user_button);
        userList = (RecyclerView) view.findViewById(R.id.users_list);
        IconicsButton nextButton = (IconicsButton) view.findViewById(R.id.add_users_next_button);
        CardView bottomActionBar = (CardView) view.findViewById(R.id.add_users_bottom_bar);
        // setupUserList must come before setupEmptyHint, which reads userAdapter's count.
        setupUserList();
        setupEmptyHint();
        // The add button starts hidden. The text watcher shows it only for a valid name that is
        // not already on the bill.
        AppUtils.hideView(addButton);
        refreshSuggestions(nameInput, userNames);
        nameInput.setOnItemClickListener((parent, view1, position, id) -> onSuggestionPicked(parent, view1, position, id));
        nameInput.setOnKeyListener((v, keyCode, event) -> onNameKey(v, keyCode, event));
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Uses the same sanitizeName that addTypedName applies, so the check tests the
                // form that would actually be stored.
                String cleanedName = AppUtils.sanitizeName(s.toString());
                if (AppUtils.isValidName(cleanedName) && !AppUtils.containsName(mainActivity.getBill().getUsersInBill(), cleanedName))
                    AppUtils.showView(addButton);
                else
                    AppUtils.hideView(addButton);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        nameInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the drop-down on click, and on any focus change, offers all suggestions
                // without typing. The isAdded and host checks avoid acting once the fragment has
                // left its activity.
                if (isAdded() && mainActivity != null) nameInput.showDropDown();
            }
        });
        nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (isAdded() && mainActivity != null) nameInput.showDropDown();
            }
        });
        addButton.setOnClickListener(view1 -> onAddClicked(view1));
        // The Next button and the whole bottom bar share one listener, which hides the keyboard
        // and moves to the check screen.
        View.OnClickListener nextListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(mainActivity);
                mainActivity.navigateTo(Screen.CHECK);
            }
        };
        nextButton.setOnClickListener(nextListener);
        bottomActionBar.setOnClickListener(nextListener);
    }

    private void setupEmptyHint() {
        emptyHint = (CardView) view.findViewById(R.id.empty_hint);
        emptyHintText = (TextView) view.findViewById(R.id.list_empty_hint);
        // When the bill is empty the card is left as the layout has it. Otherwise it is hidden.
        // Its minus and plus buttons edit the count that addSeveralUsers reads.
        if (userAdapter.getItemCount() > 0) {
            emptyHint.setVisibility(View.GONE);
            emptyHintText.setVisibility(View.GONE);
        }
        TextView textView = (TextView) emptyHint.findViewById(R.id.empty_hint_user_count);
        IconicsButton minus = (IconicsButton) emptyHint.findViewById(R.id.minus_user);
        IconicsButton plus = (IconicsButton) emptyHint.findViewById(R.id.plus_user);
        Button addUsers = (Button) emptyHint.findViewById(R.id.add_users);
        minus.setOnClickListener(v -> decrementCount(textView, v));
        plus.setOnClickListener(v -> incrementCount(textView, v));
        addUsers.setOnClickListener(v -> addSeveralUsers(textView, v));
    }

    private boolean isGroupEntry(String entry) {
        return entry.contains(" (" + getString(R.string.group) + ")");
    }

    /**
     * A group entry adds each member not yet on the bill, and clears the input if none remain. A
     * person entry is added only when a stored user of exactly that name is found.
     */
    private void onSuggestionPicked(AdapterView parent, View view, int position, long id) {
        String suggestion = (String) parent.getItemAtPosition(position);
        if (isGroupEntry(suggestion)) {
            List<User> unassignedUsers = getUnassignedGroupUsers(suggestion);
            if (unassignedUsers.size() > 0) {
                for (User u : unassignedUsers) addUserByName(u.getName());
            } else AppUtils.clearAndDismiss(mainActivity, nameInput);
        } else {
            User user = User.getUserByName((String) parent.getItemAtPosition(position), allUsers);
            if (user != null) addUserByName(suggestion);
        }
    }

    private boolean onNameKey(View v, int keyCode, KeyEvent event) {
        // Only the key-down event of Enter adds, so one press adds the name once; returning true
        // consumes the event.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                && event.getAction() == KeyEvent.ACTION_DOWN
                && addButton.isEnabled()) {
            addTypedName();
            return true;
        }
        return false;
    }

    private void onAddClicked(View view) {
        if (addButton.isEnabled()) addTypedName();
    }

    /**
     * Lowers the shown count by one, never below zero. The text is parsed with Integer.parseInt,
     * so it must hold only digits.
     */
    private static void decrementCount(TextView usersCountView, View view) {
        String count = usersCountView.getText().toString();
        int strCount = Integer.parseInt(count);
        if (strCount > 0) {
            count = String.valueOf(--strCount);
            usersCountView.setText(count);
        }
    }

    /**
     * Has no upper bound; each tap adds one.
     */
    private static void incrementCount(TextView usersCountView, View view) {
        String count = usersCountView.getText().toString();
        count = String.valueOf(Integer.parseInt(count) + 1);
        usersCountView.setText(count);
    }

    /**
     * Adds one user per counted position. For example, a count of 3 adds "<default name> 1"
     * through "<default name> 3", and a count of 12 adds users named "1" through "12". Each goes
     * through addUserByName, so a name matching a stored user reuses that user.
     */
    private void addSeveralUsers(TextView usersCountView, View view) {
        String strCount = usersCountView.getText().toString();
        int usersCount = Integer.parseInt(strCount);
        if (usersCount > 0) {
            for (int i = 1; i <= usersCount; i++) {
                if (usersCount < 10)
                    addUserByName(getString(R.string.chatbot_default_username) + " " + String.valueOf(i));
                else addUserByName(String.valueOf(i));
            }
        }
    }

    private void removeUserName(User user) {
        // The drop-down is rebuilt, because its adapter works on the array snapshot made in
        // refreshSuggestions, not on this list.
        userNames.remove(user.getName());
        refreshSuggestions(nameInput, userNames);
    }

    private void addTypedName() {
        // Trims before sanitizing, so surrounding spaces never reach the stored name.
        String name = AppUtils.sanitizeName(nameInput.getText().toString().trim());
        addUserByName(name);
    }

    private void addUserByName(String cleanedName) {
        User user;
        boolean isNewUser = false;
        // Exact-name match against all stored users. On a miss, a new User is created, appended to
        // allUsers and flagged so BillDataOps receives isNewUser as true.
        if (User.getAllUserNames(null, allUsers).contains(cleanedName))
            user = User.getUserByName(cleanedName, allUsers);
        else {
            isNewUser = true;
            user = new User();
            user.setName(AppUtils.sanitizeName(cleanedName));
            allUsers.add(user);
        }
        BillDataOps.addUserToBill(mainActivity.getApplication(), mainActivity.getBill(), user, isNewUser, mainActivity.getBill().getSplitEquallyPrimitive());
        // Notified after addUserToBill has changed the bill; the insert observer registered in
        // setupUserList then scrolls to the end.
        userAdapter.notifyLastInserted();
        userNames.remove(cleanedName);
        if (user != null) removeUserName(user);
        AppUtils.clearAndDismiss(mainActivity, nameInput);
        // With at least one user on the bill, the empty hint no longer applies.
        emptyHint.setVisibility(View.GONE);
        emptyHintText.setVisibility(View.GONE);
    }

    private void refreshSuggestions(AutoCompleteTextView nameInput, List<String> userNames) {
        // Each call replaces the adapter with one over a fresh toArray snapshot, so later list
        // changes appear only after another call.
        ArrayAdapter<Object> nameListAdapter = new ArrayAdapter<>(mainActivity, android.R.layout.simple_dropdown_item_1line, userNames.toArray());
        nameInput.setAdapter(nameListAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_add_member, container, false);
        // mainActivity is used here without a null check, so the fragment must be attached to a
        // MainActivity before its view is created.
        mainActivity.setDrawerOpen(true);
        setupViews();
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so listeners that outlive attachment see null rather than a detached activity.
        mainActivity = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a MainActivity host is kept; any other context leaves the field null.
        if (context instanceof MainActivity)
            mainActivity = (MainActivity) context;
    }
}
