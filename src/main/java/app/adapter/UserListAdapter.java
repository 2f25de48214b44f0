/*
 * Shows users from a caller-supplied list and edits that list in place, checking new names against
 * both the list and the subclass's isNameTaken. Selection is kept as user ids; a selected row
 * hides its main content and shows a deselect and a delete control, while a normal row shows icon,
 * name and a rename button. Renames go through saveUser, which can refuse and cause the old name
 * to be put back, and removals call onUserRemoved before the user leaves the list.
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

import androidx.recyclerview.widget.RecyclerView;

import com.brarilor.mobile.splitcheck.R;
import com.brarilor.mobile.splitcheck.dao.User;
import com.mikepenz.iconics.view.IconicsTextView;

import ops.AdapterUtils;
import ops.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class UserListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemSelection {
    /**
     * The constructor stores the caller's list itself, so changes here show in the caller's list
     * and the reverse.
     */
    private List<User> users;
    /**
     * Ids of selected users; any entry puts the adapter in selection mode.
     */
    private List<Long> selectedUserIds = new ArrayList<>();

    @SuppressLint("UseSparseArrays")
    protected UserListAdapter(List<User> users) {
        this.users = users;
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        if (vh instanceof UserListAdapter.UserViewHolder) {
            UserListAdapter.UserViewHolder holder = (UserListAdapter.UserViewHolder) vh;
            bindUser(holder);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_grid_view_single_item, parent, false);
        return new UserListAdapter.UserViewHolder(v);
    }

    private void bindUser(final UserListAdapter.UserViewHolder holder) {
        // The id is captured by the listeners, so a click acts on the user that was bound here.
        final Long userId = users.get(holder.getBindingAdapterPosition()).getId();

        if (selectedUserIds.contains(userId)) {
            // Selected state: the deleteUserView control deselects the user and the
            // cancelDeleteView control removes it.
            holder.u.setVisibility(View.INVISIBLE);
            holder.y.setOnClickListener(v -> UserListAdapter.this.onDeselectUser(userId, holder, v));
            holder.y.setVisibility(View.VISIBLE);
            holder.x.setVisibility(View.VISIBLE);
            holder.x.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                if(selectedUserIds.contains(userId)){
                        selectedUserIds.remove(userId);
                    }
                    // The row's own delete acts whatever other users are selected.
                    removeUser(AdapterUtils.getViewHolderPosition(holder));
                }
            });;
        } else {
            // Normal state resets visibility, icon and name on every bind because the holder may
            // come from a selected row.
            holder.y.setVisibility(View.GONE);
            holder.x.setVisibility(View.GONE);
            holder.w.setText("{cmd-account}");
            ViewUtils.setIcon(holder.w, holder.w.getResources(), 2131165987);
            holder.u.setVisibility(View.VISIBLE);
            holder.v.setText(users.get(holder.getBindingAdapterPosition()).getName());
            holder.z.setOnClickListener(v -> UserListAdapter.this.onRenameUserClick(holder, v));
        }
    }

    /**
     * Drops only this user's id and rebinds the row back to the normal state.
     */
    private void onDeselectUser(Long userId, UserViewHolder holder, View v) {
        if(selectedUserIds.contains(userId)){
            selectedUserIds.remove(userId);
        }
        notifyItemChanged(AdapterUtils.getViewHolderPosition(holder));
    }
    /**
     * Returns whether the user was saved; false makes applyUserName put the old name back and show
     * an error.
     */
    public abstract boolean saveUser(User user);

    /**
     * Lets the subclass reject names beyond those in this list; isDuplicateName asks it before
     * scanning the list.
     */
    public abstract boolean isNameTaken(String name);

    public abstract void onUserRemoved(User removedUser);

    private void onRenameUserClick(UserViewHolder holder, View v) {
        // The dialog is built with the rename control's context.
        showRenameDialog(holder.z.getContext(), holder);
    }

    /**
     * The trimmed text is used for the new name.
     */
    private void onRenameConfirm(EditText renameEdit, int position, Context context, DialogInterface dialog, int which) {
        applyUserName(renameEdit.getText().toString().trim(), position, context);
    }

    private void onDeleteConfirm(int position, DialogInterface dialog, int which) {
        // The dialog's delete is refused during selection mode.
        if (isSelectionActive()) return;
        removeUser(position);
    }

    /**
     * Enter on key-down commits the rename only while OK is enabled, then dismisses the dialog;
     * returning true consumes the key and other keys return false.
     */
    private boolean onRenameKey(androidx.appcompat.app.AlertDialog renameDialog, EditText renameEdit, int position, Context context, View view, int keyCode, KeyEvent event) {
        if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) &&
                (event.getAction() == KeyEvent.ACTION_DOWN) && renameDialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).isEnabled()) {
            applyUserName(renameEdit.getText().toString(), position, context);
            renameDialog.dismiss();
            return true;
        }
        return false;
    }

    private void showRenameDialog(Context context, final UserListAdapter.UserViewHolder holder) {
        // The position is fixed when the dialog opens and every dialog action uses it.
        final int position = AdapterUtils.getViewHolderPosition(holder);
        @SuppressLint("InflateParams") LinearLayout renameDialogLayout = (LinearLayout) LayoutInflater.from(context)
                .inflate(R.layout.layout_dialog_rename, null);
        final EditText renameEdit = (EditText) renameDialogLayout.getChildAt(0);
        // Shown while the typed name is refused, hidden while it is accepted.
        TextView errorTextView = (TextView) renameDialogLayout.findViewById(R.id.renameDialogError);

        androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(context)
                .setView(renameDialogLayout)
                .setTitle(context.getString(R.string.rename_dialog_title))
                .setPositiveButton(context.getResources().getString(R.string.rename_dialog_ok),
                        (dialog, which) -> UserListAdapter.this.onRenameConfirm(renameEdit, position, context, dialog, which))
                .setNeutralButton(context.getResources().getString(R.string.delete_dialog_title),
                    (dialog, which) -> UserListAdapter.this.onDeleteConfirm(position, dialog, which))
                .setNegativeButton(context.getResources().getString(R.string.cancel), null);

        final androidx.appcompat.app.AlertDialog renameDialog = dialogBuilder.create();

        // The current name is filled in before the watcher is attached, so that fill does not run
        // the watcher.
        renameEdit.setText(users.get(position).getName());
        renameEdit.setSelection(renameEdit.getText().length());
        // Captured once so both name checks compare against the name the user had when the dialog
        // opened.
        String oldName = users.get(position).getName();

        renameEdit.setOnKeyListener((view, keyCode, event) -> UserListAdapter.this.onRenameKey(renameDialog, renameEdit, position,
                context, view, keyCode, event));

        renameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean isEmpty = s.toString().trim().isEmpty();
                isDuplicateName(oldName, s.toString().trim());
                // OK is enabled only for non-blank text that passes isDuplicateName and
                // hasOtherUserNamed; keeping the current name passes both. E.g. with "Ann" and
                // "Bob", renaming Ann to "Bob" is refused, while " Ann " trims to "Ann" and is
                // allowed.
                if (!isEmpty && !isDuplicateName(oldName, s.toString().trim()) && !hasOtherUserNamed(oldName, s.toString().trim())) {
                    renameDialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    errorTextView.setVisibility(View.GONE);
                } else {
                    renameDialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).setEnabled(false);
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

    /**
     * Keeping the same name is never a duplicate; otherwise the subclass's isNameTaken is asked
     * first, then an exact, case-sensitive match against any user in the list counts.
     */
    private boolean isDuplicateName(String oldName, String newName) {
        if (oldName.equals(newName)) return false;
        if (isNameTaken(newName)) return true;
        for (User user : users) {
            if (user.getName().equals(newName)) return true;
        }
        return false;
    }

    /**
     * The listener gets the user before it leaves the list.
     */
    private void removeUser(int position) {
        onUserRemoved(users.get(position));
        users.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * The name is set in place before saving, so saveUser sees the new name; if saveUser returns
     * false the old name is restored and a rename error is shown.
     */
    private void applyUserName(String newName, int position, Context context) {
        String oldName = users.get(position).getName();
        users.get(position).setName(newName);
        if (saveUser(users.get(position))) {
            notifyItemChanged(position);
        } else {
            users.get(position).setName(oldName);
            ViewUtils.showRenameError(context);
        }
        // After either branch, saveUser runs again with whatever name the user now holds, and the
        // row is rebound.
        this.saveUser(users.get(position));
        notifyItemChanged(position);
    }

    /**
     * The user is appended, so the inserted position is the last index, e.g. 2 users before the
     * add gives position 2.
     */
    public void addUser(User user) {
        users.add(user);
        notifyItemInserted(getItemCount() - 1);
    }

    /**
     * Equal, non-empty names give false; otherwise the result is true if any user's name equals
     * name1 exactly. E.g. ("Ann", "Bob") is true when a "Bob" is in the list, and ("", "") is true
     * only if some user has an empty name.
     */
    public boolean hasOtherUserNamed(String name, String name1) {
        if (name.equals(name1)) {
            // checking if we are trying to add same name to the same user
            if (!name.isEmpty()) return false;
        }
        boolean nameIsTaken = false;
        // An empty list means no name can be taken, so the result stays false.
        if (getItemCount() > 0) {
            for (User user : users) {
                if (user.getName().equals(name1)) nameIsTaken = true;
            }
        }
        return nameIsTaken;
    }

    public boolean containsName(String name, String name1) {
        // Same result as hasOtherUserNamed.
        return hasOtherUserNamed(name, name1);
    }

    @Override
    public boolean isSelectionActive() {
        // True as soon as one user id is selected.
        return (selectedUserIds.size() > 0);
    }

    public boolean isEditing() {
        // Editing here means the same as selection being active.
        return isSelectionActive();
    }

    @Override
    public void selectItem(int position) {
        User selectedUser = users.get(position);
        // An id is added only once; selecting an already selected user does not rebind its row.
        if (!selectedUserIds.contains(selectedUser.getId())) {
            selectedUserIds.add(selectedUser.getId());
            notifyItemChanged(position);
        }
    }

    @Override
    public boolean isItemSelected(int position) {
        // Selection is checked by the user's id, not by its position.
        User selectedUser = users.get(position);
        return selectedUserIds.contains(selectedUser.getId());
    }

    /**
     * Looks up the row's views once so binding does not search the layout again.
     */
    private static class UserViewHolder extends RecyclerView.ViewHolder {
        LinearLayout u;
        IconicsTextView w;
        TextView v;
        IconicsTextView z;
        IconicsTextView x;
        TextView y;

        private UserViewHolder(View itemView) {
            super(itemView);

            this.u = itemView.findViewById(R.id.mainLinearLayout);
            this.w = itemView.findViewById(R.id.iconView);
            this.v = itemView.findViewById(R.id.nameView);
            this.z = itemView.findViewById(R.id.userRenameView);
            this.x = itemView.findViewById(R.id.cancelDeleteView);
            this.y = itemView.findViewById(R.id.deleteUserView);
        }
    }
}
