/*
 * Shows groups from a caller-supplied list and edits that list in place: rename, delete and add
 * change it and notify the matching rows. Selection is kept as group ids; a selected row hides its
 * main content and offers delete and cancel, while a normal row opens on tap, renames on
 * long-press and has an edit button. While any group is selected, open, edit and long-press do
 * nothing. Saving, removal handling and opening are left to the subclass through saveGroup,
 * onGroupRemoved and openGroup.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.brarilor.mobile.splitcheck.R;
import com.brarilor.mobile.splitcheck.dao.Group;
import com.mikepenz.iconics.view.IconicsTextView;

import ops.AdapterUtils;
import ops.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class GroupListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemSelection {
    /**
     * Ids of selected groups; any entry puts the adapter in selection mode.
     */
    private List<Long> selectedGroupIds = new ArrayList<>();
    /**
     * The constructor stores the caller's list itself, so changes made here show in the caller's
     * list and the reverse; getItemCount reads its size.
     */
    private List<Group> groups;

    @SuppressLint("UseSparseArrays")
    protected GroupListAdapter(List<Group> groups) {
        this.groups = groups;
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        // onCreateViewHolder only creates GroupViewHolder, so this check passes for every holder
        // this adapter makes.
        if (vh instanceof GroupListAdapter.GroupViewHolder) {
            GroupListAdapter.GroupViewHolder holder = (GroupListAdapter.GroupViewHolder) vh;
            bindGroup(holder);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_grid_view_single_item, parent, false);
        return new GroupListAdapter.GroupViewHolder(v);
    }

    private void bindGroup(final GroupListAdapter.GroupViewHolder holder) {
        // The id is read at the holder's binding position and captured by the listeners, so a
        // click acts on the group that was bound here.
        final Long groupId = groups.get(holder.getBindingAdapterPosition()).getId();

        if (selectedGroupIds.contains(groupId)) {
            // Selected state: the main layout goes invisible and the delete and cancel controls
            // are shown with their listeners.
            holder.u.setVisibility(View.INVISIBLE);
            holder.y.setVisibility(View.VISIBLE);
            holder.y.setOnClickListener(v -> this.onDeleteGroupClick(groupId, holder, v));
            holder.z.setVisibility(View.VISIBLE);
            holder.z.setOnClickListener(v -> this.onCancelGroupClick(groupId, holder, v));
        } else {
            // Normal state resets icon, name and visibility on every bind because the holder may
            // come from a selected row.
            holder.w.setText("{cmd-account-multiple}");
            ViewUtils.setIcon(holder.w, holder.w.getResources(), 2131165343);
            holder.u.setVisibility(View.VISIBLE);
            holder.z.setVisibility(View.GONE);
            holder.y.setVisibility(View.GONE);
            holder.v.setText(groups.get(holder.getBindingAdapterPosition()).getName());
            holder.x.setOnClickListener(v -> this.onEditGroupClick(holder, v));
            holder.u.setOnClickListener(v -> this.onGroupClick(holder, v));
            holder.u.setOnLongClickListener(v -> this.onGroupLongClick(holder, v));
        }
    }

    public abstract void onGroupRemoved(Group group);

    /**
     * Delete drops the id, removes the group at the holder's position, then asks for that position
     * to be rebound.
     */
    private void onDeleteGroupClick(Long groupId, GroupViewHolder holder, View v) {
        if(selectedGroupIds.contains(groupId)){
            selectedGroupIds.remove(groupId);
        }
        removeGroup(holder.getBindingAdapterPosition());
        notifyItemChanged(holder.getBindingAdapterPosition());
    }
    /**
     * Cancel only clears this group's id and rebinds the row back to the normal state.
     */
    private void onCancelGroupClick(Long groupId, GroupViewHolder holder, View v) {
        if(selectedGroupIds.contains(groupId)){
            selectedGroupIds.remove(groupId);
        }
        notifyItemChanged(holder.getBindingAdapterPosition());
    }
    private void onEditGroupClick(GroupViewHolder holder, View v) {
        // Edit is ignored while a selection is active.
        if(isSelectionActive()) return;
        showRenameDialog(holder.u.getContext(), holder);
    }

    private void onGroupClick(final GroupViewHolder holder, View view) {
        if(isSelectionActive()) return;
        // The group is looked up when the click happens, so it matches the row after earlier rows
        // were removed or added.
        openGroup(groups.get(AdapterUtils.getViewHolderPosition(holder)));
    }

    public abstract void openGroup(Group group);

    private boolean onGroupLongClick(GroupViewHolder holder, View v) {
        // While selecting, false leaves the long-press unconsumed and no dialog opens.
        if(isSelectionActive()) return false;
        showRenameDialog(holder.u.getContext(), holder);
        // The long-press is consumed, so the click does not also open the group.
        return true;
    }

    /**
     * The trimmed text is used for the new name.
     */
    private void onRenameConfirm(EditText renameEdit, int position, DialogInterface dialog, int which) {
        renameGroup(renameEdit.getText().toString().trim(), position);
    }

    private void onDeleteConfirm(int position, DialogInterface dialog, int which) {
        removeGroup(position);
    }

    /**
     * Enter on key-down commits the rename only while OK is enabled, meaning a non-empty name no
     * other group has, then dismisses the dialog; returning true consumes the key.
     */
    private boolean onRenameKey(AlertDialog renameDialog, EditText renameEdit, int position, View view, int keyCode, KeyEvent event) {
        if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) &&
                (event.getAction() == KeyEvent.ACTION_DOWN) && renameDialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled()) {
            renameGroup(renameEdit.getText().toString(), position);
            renameDialog.dismiss();
            return true;
        }
        return false;
    }

    /**
     * Keeping the group's own name is never a duplicate; otherwise any group with exactly that
     * name, case included, counts, e.g. with "Home" and "Work", renaming "Work" to "Home" returns
     * true but to "home" returns false.
     */
    public boolean isDuplicateName(String oldName, String newName) {
        if (oldName.equals(newName)) return false;
        for (Group group : groups) {
            if (group.getName().equals(newName)) return true;
        }
        return false;
    }

    /**
     * Same result as isDuplicateName.
     */
    public boolean isDuplicate(String oldName, String newName) {
        return isDuplicateName(oldName, newName);
    }

    /**
     * The subclass sees the group before it leaves the list; notifyItemRemoved then lets the rows
     * after it move up one place.
     */
    private void removeGroup(int position) {
        onGroupRemoved(groups.get(position));
        groups.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * The group is renamed in place, saved by the subclass, then its row is rebound.
     */
    private void renameGroup(String newName, int position) {
        groups.get(position).setName(newName);
        saveGroup(groups.get(position));
        notifyItemChanged(position);
    }

    /**
     * The position is fixed when the dialog opens and every dialog action uses it. The first child
     * of the layout is the edit field, and renameDialogError is shown while the input is refused.
     */
    private void showRenameDialog(Context context, GroupViewHolder holder) {
        final int position = AdapterUtils.getViewHolderPosition(holder);
        final LinearLayout renameDialogLayout = (LinearLayout) LayoutInflater.from(context)
                .inflate(R.layout.layout_dialog_rename, null);
        final EditText renameEdit = (EditText) renameDialogLayout.getChildAt(0);
        TextView errorTextView = (TextView) renameDialogLayout.findViewById(R.id.renameDialogError);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context)
                .setView(renameDialogLayout)
                .setTitle(context.getString(R.string.rename_dialog_title))
                .setPositiveButton(context.getResources().getString(R.string.rename_dialog_ok),
                        (dialog, which) -> GroupListAdapter.this.onRenameConfirm(renameEdit, position, dialog, which))
                .setNeutralButton(context.getResources().getString(R.string.delete_dialog_title),
                        (dialog, which) -> GroupListAdapter.this.onDeleteConfirm(position, dialog, which))
                .setNegativeButton(context.getResources().getString(R.string.cancel), null);

        final AlertDialog renameDialog = dialogBuilder.create();

        // The current name is filled in before the watcher is attached, so that fill does not run
        // the watcher.
        renameEdit.setText(groups.get(position).getName());
        renameEdit.setSelection(renameEdit.getText().length());
        // Captured once, so the duplicate check keeps comparing against the name the group had
        // when the dialog opened.
        String oldName = groups.get(position).getName();

        renameEdit.setOnKeyListener((view, keyCode, event) -> GroupListAdapter.this.onRenameKey(renameDialog, renameEdit, position, view, keyCode, event));

        renameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // OK is enabled and the error hidden only for non-blank text that no other group
                // uses; e.g. with "Home" and "Work", renaming "Work" to " Home " trims to "Home"
                // and is refused.
                boolean isEmpty = s.toString().trim().isEmpty();
                boolean duplicateName = isDuplicateName(oldName, s.toString().trim());
                if (!isEmpty && !duplicateName) {
                    renameDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    errorTextView.setVisibility(View.GONE);
                } else {
                    renameDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    errorTextView.setVisibility(View.VISIBLE);
                }
            }
        });

        // The soft input mode asks for the keyboard with the dialog; any exception from showing it
        // is swallowed.
        try {
            if (renameDialog.getWindow() != null) {
                renameDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
            renameDialog.show();
            renameEdit.requestFocus();
        } catch (Exception ignore) {
            // failure to show the dialog is ignored
        }
    }

    public abstract void saveGroup(Group group);

    /**
     * The group is appended, so the inserted position is the last index, e.g. 3 groups before the
     * add gives position 3.
     */
    public void addGroup(Group group) {
        this.groups.add(group);
        notifyItemInserted(getItemCount() - 1);
    }

    @Override
    public boolean isSelectionActive() {
        // True as soon as one group id is selected.
        return (selectedGroupIds.size() > 0);
    }

    @Override
    public void selectItem(int position) {
        // An id is added only once; selecting an already selected group does not rebind its row.
        Group selectedGroup = groups.get(position);
        if (!selectedGroupIds.contains(selectedGroup.getId())) {
            selectedGroupIds.add(selectedGroup.getId());
            notifyItemChanged(position);
        }
    }

    @Override
    public boolean isItemSelected(int position) {
        // Selection is checked by the group's id, not by its position.
        Group selectedGroup = groups.get(position);
        return selectedGroupIds.contains(selectedGroup.getId());
    }

    /**
     * Looks up the row's views once so binding does not search the layout again.
     */
    private static class GroupViewHolder extends RecyclerView.ViewHolder {
        LinearLayout u;
        IconicsTextView w;
        TextView v;
        IconicsTextView x;
        IconicsTextView y;
        TextView z;

        private GroupViewHolder(View itemView) {
            super(itemView);

            this.u = itemView.findViewById(R.id.mainLinearLayout);
            this.w = itemView.findViewById(R.id.iconView);
            this.v = itemView.findViewById(R.id.nameView);
            this.x = itemView.findViewById(R.id.userRenameView);
            this.y = itemView.findViewById(R.id.cancelDeleteView);
            this.z = itemView.findViewById(R.id.deleteUserView);
        }
    }
}
