/*
 * Binds a list of users to rows that can be marked for deletion, renamed or deleted through a
 * dialog. Subclasses supply the persistence: onUserRemoved must take the user out of this same
 * list, saveUser reports whether a save succeeded, and isReservedName blocks names. Selection is
 * kept as user ids, so a mark stays with its user rather than a position. A marked row hides its
 * normal content and shows cancel and delete buttons instead. Renames are written to the User
 * first and undone if saveUser fails.
 */
package app.ui;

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
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ItemSelection;
import app.ops.AppHelper;
import app.ops.AppUtils;

import com.brarilor.mobile.splitcheck.R;
import com.brarilor.mobile.splitcheck.dao.User;
import com.mikepenz.iconics.view.IconicsTextView;

import java.util.ArrayList;
import java.util.List;

public abstract class UserListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemSelection {
    private List<User> users;
    /**
     * Ids of users whose rows are in delete mode; it holds no duplicates, because selectItem
     * checks before adding.
     */
    private List<Long> selectedIds = new ArrayList<Long>();

    @SuppressLint("UseSparseArrays")
    protected UserListAdapter(List<User> users) {
        this.users = users;
    }

    /**
     * This method is invoked when a user is removed.
     *
     * @param user - the user that was removed
     */
    public abstract void onUserRemoved(User user);

    /**
     * This method is invoked when the user is going to be changed or saved.
     *
     * @param user - the user to save
     */
    public abstract boolean saveUser(User user);

    /**
     * This method is invoked to determine if a provided value is reserved and can't be used for the user name.
     *
     * @param value - the value that a user wants to have for the user name
     */
    public abstract boolean isReservedName(String value);

    @Override
    public boolean isSelectionActive() {
        return selectedIds.size() > 0;
    }

    @Override
    public void selectItem(int position) {
        User user = users.get(position);
        if (!selectedIds.contains(user.getId())) {
            selectedIds.add(user.getId());
            notifyItemChanged(position);
        }
    }

    @Override
    public boolean isItemSelected(int position) {
        return selectedIds.contains(users.get(position).getId());
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    /**
     * Notifies the adapter about the insertion of the last element.
     */
    public void notifyLastInserted() {
        // Assumes the new user was appended at the end of the list before this call.
        notifyItemInserted(getItemCount() - 1);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof UserViewHolder) {
            bindUser((UserViewHolder) holder);
        }
    }

    /**
     * Reads the user from the holder's binding position and captures the id in the button
     * listeners, so a click acts on the user the row showed when it was bound.
     */
    private void bindUser(final UserViewHolder holder) {
        final Long userId = users.get(holder.getBindingAdapterPosition()).getId();
        if (selectedIds.contains(userId)) {
            holder.row.setVisibility(View.INVISIBLE);
            // hide the row, show the cancel and delete buttons
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.cancelButton.setVisibility(View.VISIBLE);
            holder.cancelButton.setOnClickListener(view -> onCancelClicked(userId, holder, view));
            holder.deleteButton.setOnClickListener(view -> onDeleteClicked(userId, holder, view));
        } else {
            holder.deleteButton.setVisibility(View.GONE);
            holder.cancelButton.setVisibility(View.GONE);
            holder.row.setVisibility(View.VISIBLE);
            final String userName = users.get(holder.getBindingAdapterPosition()).getName();
            // The avatar gets the row position and item count as well as the name.
            AppUtils.setupAvatar(holder.toggle, holder.getBindingAdapterPosition(), getItemCount(), userName, holder.toggle.getContext());
            holder.nameView.setText(userName);
            holder.editButton.setOnClickListener(view -> onEditClicked(holder, view));
        }
    }

    /**
     * userId is a Long, so remove uses the equals-based List.remove(Object) overload, not the
     * index one; passing a primitive long would remove by index.
     */
    private void onCancelClicked(Long userId, UserViewHolder holder, View view) {
        // leave the selection mode for this user
        if (selectedIds.contains(userId)) {
            selectedIds.remove(userId);
        }
        notifyItemChanged(AppHelper.getViewHolderPosition(holder));
    }

    /**
     * The id leaves the selection and the row is deleted, whatever other rows are selected.
     */
    private void onDeleteClicked(Long userId, UserViewHolder holder, View view) {
        if (selectedIds.contains(userId)) {
            selectedIds.remove(userId);
        }
        // Uses the holder's current position, which can differ from the one at bind time if rows
        // were removed since.
        deleteAt(AppHelper.getViewHolderPosition(holder));
    }

    private void onEditClicked(UserViewHolder holder, View view) {
        final int position = AppHelper.getViewHolderPosition(holder);
        final User user = users.get(position);
        showEditDialog(holder, user);
    }

    /**
     * Reports the user and then notifies the removal at the given position.
     */
    private void deleteAt(final int position) {
        // Only notifies when the subclass actually removed the user; otherwise the list and the
        // RecyclerView stay unchanged.
        User user = users.get(position);
        onUserRemoved(user);
        // onUserRemoved takes the user out of this list, which is the bill's own; a removal that
        // did not happen (no activity, a failed update) is not reported.
        if (!users.contains(user)) {
            notifyItemRemoved(position);
        }
    }

    private void showEditDialog(final UserViewHolder holder, final User user) {
        final Context context = holder.row.getContext();
        final LinearLayout dialogRoot = (LinearLayout) LayoutInflater.from(
                context).inflate(R.layout.view_dialog_user, null);
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context);
        // The name field must be the first child of the dialog layout, because it is read by index
        // rather than by id.
        final EditText nameInput = (EditText) dialogRoot.getChildAt(0);
        final TextView errorText = (TextView) dialogRoot.findViewById(R.id.error_text);
        // Captured when the dialog opens; rename and delete both use this position even if rows
        // move while the dialog is open.
        int adapterPosition = AppHelper.getViewHolderPosition(holder);
        dlgBuilder.setView(dialogRoot)
                .setTitle(context.getString(R.string.keep_or_delete))
                .setPositiveButton(context.getResources().getString(R.string.rename), (dialog, which) ->
                        confirmRename(user, nameInput, adapterPosition, context, dialog, which))
                .setNeutralButton(context.getResources().getString(R.string.delete), (dialog, which) ->
                        confirmDelete(adapterPosition, dialog, which))
                .setNegativeButton(context.getResources().getString(R.string.action_cancel), null);
        final AlertDialog dialog = dlgBuilder.create();
        final String oldName = user.getName();
        // The text is set before the watcher is attached, so the rename button starts enabled and
        // no check runs on the unchanged name.
        nameInput.setText(oldName);
        nameInput.setSelection(nameInput.getText().length());
        nameInput.setOnKeyListener((view, keyCode, event) -> onEditKey(dialog, user, nameInput, adapterPosition, context, view, keyCode, event));
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                // enable saving only for a valid name that is not already taken
                final String editBoxValue = s.toString().trim();
                boolean conflict = isNameTaken(oldName, editBoxValue);
                boolean allowSave = AppUtils.isValidName(editBoxValue);
                // For example, renaming to another user's exact name shows the error and disables
                // rename, while a name that differs only in case does not count as taken.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(allowSave && !conflict);
                errorText.setVisibility(conflict ? View.VISIBLE : View.GONE);
            }
        });
        try {
            if (dialog.getWindow() != null) {
                // Asks for the soft keyboard to open together with the dialog so the name can be
                // typed at once.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
            dialog.show();
            nameInput.requestFocus();
        } catch (Exception ex) {
            // do nothing
        }
    }

    /**
     * An unchanged name is never a conflict. Otherwise the name conflicts if it is reserved or
     * equals, case-sensitively, any user's name in the list.
     */
    private boolean isNameTaken(String oldName, String newName) {
        if (oldName.equals(newName)) {
            return false;
        }
        if (isReservedName(newName)) {
            return true;
        }
        for (User userToCheck : users) {
            if (userToCheck.getName().equals(newName)) {
                return true;
            }
        }
        return false;
    }

    private void confirmRename(User user, EditText nameInput, int adapterPosition, Context context,
                               DialogInterface dialog, int which) {
        String newValue = nameInput.getText().toString().trim();
        renameUser(user, newValue, adapterPosition, context);
    }

    private void confirmDelete(int adapterPosition, DialogInterface dialog, int which) {
        // The dialog's delete does nothing while any row is selected.
        if (isSelectionActive()) {
            return;
        }
        deleteAt(adapterPosition);
    }

    private boolean onEditKey(final AlertDialog dialog, final User user,
                              EditText nameInput, int adapterPosition, Context context, View view,
                              int keyCode, KeyEvent event) {
        // Acts only on the key-down of Enter and only while rename is enabled, so an invalid or
        // taken name cannot be saved this way.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) &&
                (event.getAction() == KeyEvent.ACTION_DOWN) &&
                (dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled())) {
            final String newValue = nameInput.getText().toString().trim();
            renameUser(user, newValue, adapterPosition, context);
            // Enter bypasses the button, which would otherwise close the dialog, so it is
            // dismissed here.
            dialog.dismiss();
            return true;
        }
        return false;
    }

    /**
     * The name is changed before saveUser so the subclass sees the new value; on failure it is
     * restored so the list keeps showing what was last saved.
     */
    private void renameUser(final User user, String newUserName, final int position, Context context) {
        String oldName = user.getName();
        user.setName(newUserName);
        if (saveUser(user)) {
            notifyItemChanged(position);
        } else {
            user.setName(oldName);
            AppUtils.showSaveError(context);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // One layout serves every position; onBindViewHolder binds only holders of this type.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_user_row, parent, false);
        return new UserViewHolder(view);
    }

    /**
     * Holds the row content, which is hidden while marked, and the cancel, delete and edit
     * controls of one user row.
     */
    private static class UserViewHolder extends RecyclerView.ViewHolder {
        LinearLayout row;
        ToggleButton toggle;
        TextView nameView;
        TextView cancelButton;
        IconicsTextView deleteButton;
        IconicsTextView editButton;

        private UserViewHolder(View v) {
            super(v);
            row = (LinearLayout) v.findViewById(R.id.user_row);
            toggle = (ToggleButton) v.findViewById(R.id.user_avatar);
            nameView = (TextView) v.findViewById(R.id.user_name);
            cancelButton = (TextView) v.findViewById(R.id.cancel);
            deleteButton = (IconicsTextView) v.findViewById(R.id.delete);
            editButton = (IconicsTextView) v.findViewById(R.id.edit);
        }
    }
}
