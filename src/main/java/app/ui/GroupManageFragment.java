/*
 * Shows the stored groups in a swipe-selectable list and lets the user add new ones from a text
 * field. onCreateView sets the toolbar title and calls setupGroupList. That method loads every
 * group into an anonymous GroupListAdapter, whose callbacks delete, update or open a group through
 * BillDataOps and the host activity. The add button is enabled only while the sanitized input is
 * non-empty and not a duplicate. A click or Enter then inserts the group and appends it to the
 * list.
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
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.SwipeSelectCallback;
import app.adapter.GroupListAdapter;

import app.nav.Screen;

import app.ops.AppUtils;
import app.ops.BillDataOps;

import com.brarilor.mobile.splitcheck.R;
import com.brarilor.mobile.splitcheck.dao.Group;
import com.brarilor.mobile.splitcheck.ui.MainActivity;
import com.mikepenz.iconics.view.IconicsButton;

public class GroupManageFragment extends Fragment {
    private MainActivity mainActivity;
    private View rootView;

    private RecyclerView groupList;

    /**
     * Does nothing while the adapter has a swipe selection active. The group is inserted through
     * BillDataOps before the adapter gets it. Clearing the field at the end re-runs the text
     * watcher, which disables the button again.
     */
    private void addGroupFromInput(EditText input, GroupListAdapter groupListAdapter) {
        if (groupListAdapter.isSelectionActive()) return;
        String cleanedName = AppUtils.sanitizeName(input.getText().toString());
        Group group = new Group();
        group.setName(cleanedName);
        BillDataOps.insertGroup(mainActivity.getApplication(), group);
        groupListAdapter.addGroup(group);
        groupList.scrollToPosition(groupListAdapter.getItemCount() - 1);
        input.setText("");
    }

    private void setupGroupList() {
        final EditText groupNameInput = (EditText) rootView.findViewById(R.id.name_input);
        IconicsButton addButton = (IconicsButton) rootView.findViewById(R.id.add_user_button);
        // Starts disabled and half transparent until the text watcher sees an acceptable name.
        addButton.setEnabled(false);
        addButton.setAlpha(0.5f);
        groupList = (RecyclerView) rootView.findViewById(R.id.groups_list);
        // Stacked from the end, the last group sits at the bottom, next to the input field.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(mainActivity, LinearLayoutManager.VERTICAL, false);
        layoutManager.setStackFromEnd(true);
        groupList.setLayoutManager(layoutManager);
        groupList.setItemAnimator(new DefaultItemAnimator());
        groupList.setNestedScrollingEnabled(false);
        GroupListAdapter groupListAdapter = new GroupListAdapter(mainActivity.getDaoSession().getGroupDao().loadAll()) {

            @Override
            public void onGroupRemoved(Group group) {
                // Each callback checks the host, because a swipe or tap can complete after the
                // fragment has detached.
                if (mainActivity != null) BillDataOps.deleteGroup(mainActivity.getApplication(), group);
            }

            @Override
            public void saveGroup(Group group) {
                if (mainActivity != null) BillDataOps.updateGroup(mainActivity.getApplication(), group);
            }

            @Override
            public void openGroup(Group group) {
                if (mainActivity != null) {
                    // The group is put on the activity before navigating, so it is in place when
                    // the members screen opens.
                    mainActivity.setGroup(group);
                    mainActivity.navigateTo(Screen.USERS_IN_GROUP);
                }
            }
        };
        DividerItemDecoration itemDecorator = new DividerItemDecoration(mainActivity, LinearLayoutManager.VERTICAL);
        itemDecorator.setDrawable(mainActivity.getResources().getDrawable(R.drawable.divider));
        groupList.addItemDecoration(itemDecorator);
        SwipeSelectCallback c = new SwipeSelectCallback(groupListAdapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(c);
        touchHelper.attachToRecyclerView(groupList);
        addButton.setOnClickListener((view) -> onAddClicked(groupNameInput, groupListAdapter, view));
        groupNameInput.setOnKeyListener((v, keyCode, event) -> onInputKey(addButton, groupNameInput, groupListAdapter, v, keyCode, event));
        groupNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Uses the same sanitizeName as addGroupFromInput, so the checks cover exactly the
                // name that would be saved. For example, input that sanitizes to nothing keeps the
                // button disabled.
                String newName = AppUtils.sanitizeName(groupNameInput.getText().toString());
                if (newName.isEmpty() || groupListAdapter.isDuplicate("", newName)) {
                    addButton.setEnabled(false);
                    addButton.setAlpha(0.5f);
                } else {
                    addButton.setEnabled(true);
                    addButton.setAlpha(1f);
                }
            }
        });
        groupList.setAdapter(groupListAdapter);
        // Opens scrolled to the last group, in line with the stack-from-end layout.
        groupList.scrollToPosition(groupListAdapter.getItemCount() - 1);
    }

    private void onAddClicked(EditText input, GroupListAdapter adapter, View view) {
        addGroupFromInput(input, adapter);
    }

    private boolean onInputKey(IconicsButton addButton, EditText input, GroupListAdapter adapter, View view, int keyCode, KeyEvent event) {
        // Only the key-down event of Enter, with the button enabled, adds a group. Unlike a button
        // click, it also hides the keyboard and clears focus, and it returns true to consume the
        // key.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                && event.getAction() == KeyEvent.ACTION_DOWN
                && addButton.isEnabled()) {
            addGroupFromInput(input, adapter);
            AppUtils.hideKeyboard(mainActivity);
            input.clearFocus();
            return true;
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_group_list, container, false);
        // mainActivity is used without a null check, so a MainActivity host is required here.
        mainActivity.setToolbarTitle(getString(R.string.drawer_groups));
        setupGroupList();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After this, the adapter callbacks' null checks keep them from reaching a detached
        // activity.
        mainActivity = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) mainActivity = (MainActivity) context;
    }
}
