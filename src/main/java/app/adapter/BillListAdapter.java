/*
 * Shows paged bills in a list and hands open, delete and save to a subclass through abstract
 * callbacks. Each row binds in one of three states: a placeholder while its page is not loaded, a
 * selected row offering cancel and delete, or a normal row showing name and date. Selection is a
 * list of bill ids, so it follows bills rather than positions; selectItem adds an id and rebinds
 * that row. A normal row opens its bill on tap, and its rename control opens a dialog that can
 * rename, delete or cancel.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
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
import androidx.paging.PagedList;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.brarilor.mobile.splitcheck.R;
import com.brarilor.mobile.splitcheck.dao.Bill;
import com.mikepenz.iconics.view.IconicsTextView;

import ops.AdapterUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public abstract class BillListAdapter extends PagedListAdapter<Bill, BillListAdapter.BillViewHolder> implements ItemSelection {
    /**
     * Overwritten each time a holder is created, so it holds only the most recently inflated row.
     */
    private View itemLayoutView;
    /**
     * Ids rather than positions, so a selection stays with its bill when pages load or rows shift;
     * any id in here puts the adapter in selection mode.
     */
    private List<Long> selectedBillIds = new ArrayList<>();
    private Handler handler = new Handler();

    protected BillListAdapter(DiffUtil.ItemCallback<Bill> diffCallback) {
        super(diffCallback);
    }

    @Override
    public void submitList(PagedList<Bill> pagedList) {
        super.submitList(pagedList);
    }

    @Override
    public void onBindViewHolder(final BillViewHolder holder, int i) {
        // The item is read at the holder's current binding position; getItem gives null for a row
        // whose page is not loaded yet.
        final Bill bill = getItem(holder.getBindingAdapterPosition());
        // A placeholder row clears every click listener so a recycled view cannot act on the bill
        // it showed before.
        if (bill == null) {
            holder.w.setVisibility(View.GONE);
            holder.x.setVisibility(View.GONE);
            holder.y.setVisibility(View.VISIBLE);
            holder.u.setText("Loading...");
            holder.u.setOnClickListener(null);
            holder.v.setOnClickListener(null);
            holder.z.setOnClickListener(null);
            holder.itemView.setOnClickListener(null);
            return;
        }
        long id = bill.getId();
        // Selected state: the billListItemLayout content is made invisible and the cancel and
        // delete controls are shown in its place.
        if(selectedBillIds.contains(id)){
            holder.w.setVisibility(View.VISIBLE);
            holder.x.setVisibility(View.VISIBLE);
                // Cancel drops this bill's id from the selection and rebinds the row, which
                // returns it to the normal state.
                holder.x.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(selectedBillIds.contains(bill.getId())){
                            selectedBillIds.remove(bill.getId());
                        }
                        notifyItemChanged(AdapterUtils.getViewHolderPosition(holder));
                    }
            });
            holder.y.setVisibility(View.INVISIBLE);
            // Delete also drops the id first, then passes the bill at the holder's current
            // position to onBillDeleted; the row itself is not removed here.
            holder.w.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                if(selectedBillIds.contains(bill.getId())){
                        selectedBillIds.remove(bill.getId());
                    }
                onBillDeleted(getItem(AdapterUtils.getViewHolderPosition(holder)));
                }
            });
        }
        else{
            // Normal state resets visibility, text and listeners on every bind because the holder
            // may come from a selected or placeholder row.
            holder.w.setVisibility(View.GONE);
            holder.x.setVisibility(View.GONE);
            holder.y.setVisibility(View.VISIBLE);
            holder.u.setText(bill.getName());
            holder.v.setText(DateFormat.getDateTimeInstance().format(bill.getDate()));
            // Name, date and the whole row share one listener, so any of them opens the bill.
            View.OnClickListener listener = v -> BillListAdapter.this.onBillSelectClick(bill, holder, v);
            holder.u.setOnClickListener(listener);
            holder.v.setOnClickListener(listener);
            Context context = holder.u.getContext();
            // The context comes from the row's own view and is used to build the rename dialog.
            holder.z.setOnClickListener(v -> BillListAdapter.this.showRenameDialog(context, holder, bill, v));
            holder.itemView.setOnClickListener(listener);
        }
    }

    public abstract void onBillOpened(Bill item, int position);
    public abstract void onBillDeleted(Bill bill);

    /**
     * The position is resolved when the click happens, not at bind time, so it matches the row
     * even after rows have shifted.
     */
    private void onBillSelectClick(Bill item, final BillViewHolder holder, View v) {
        onBillOpened(item, AdapterUtils.getViewHolderPosition(holder));
    }

    /**
     * The trimmed text is used, so surrounding spaces never reach the saved name.
     */
    private void onRenameConfirm(Bill item, EditText renameEdit, int position, DialogInterface dialog, int which) {
        renameBill(item, renameEdit.getText().toString().trim(), position);
    }

    private void onDeleteConfirm(Bill item, int position, DialogInterface dialog, int which) {
        // The bill is handed off; its reload drops the row.
        onBillDeleted(item);
    }

    /**
     * Enter on key-down acts like OK, but only while OK is enabled, which the text watcher ties to
     * non-blank text; returning true consumes the key, and any other key returns false so the
     * field handles it.
     */
    private boolean onRenameKey(AlertDialog renameDialog, Bill item, EditText renameEdit, int position, View view, int keyCode, KeyEvent event) {
        if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) &&
                (event.getAction() == KeyEvent.ACTION_DOWN) && renameDialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled()) {
            renameBill(item, renameEdit.getText().toString().trim(), position);
            renameDialog.dismiss();
            return true;
        }
        return false;
    }

    /**
     * The dialog layout's first child is the edit field; the position is fixed when the dialog
     * opens and later used to rebind the row after a rename.
     */
    private void showRenameDialog(Context context, final BillViewHolder holder, final Bill item, View view) {
        @SuppressLint("InflateParams") LinearLayout renameDialogLayout = (LinearLayout) LayoutInflater.from(context)
                .inflate(R.layout.layout_dialog_rename, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        final EditText renameEdit = (EditText) renameDialogLayout.getChildAt(0);
        final int position = AdapterUtils.getViewHolderPosition(holder);
        dialogBuilder
                .setView(renameDialogLayout)
                .setTitle(context.getString(R.string.rename_bill_dialog_title))
                .setPositiveButton(context.getResources().getString(R.string.rename_dialog_ok),
                        (dialog, which) -> BillListAdapter.this.onRenameConfirm(item, renameEdit, position, dialog, which))
                .setNeutralButton(context.getResources().getString(R.string.delete_dialog_title),
                        (dialog, which) -> BillListAdapter.this.onDeleteConfirm(item, position, dialog, which))
                .setNegativeButton(context.getResources().getString(R.string.cancel), null);

        // The dialog is created before the listeners because both the key listener and the text
        // watcher need it.
        final AlertDialog renameDialog = dialogBuilder.create();

        // The current name is filled in before the watcher is attached, so that fill does not run
        // the watcher.
        renameEdit.setText(item.getName());
        // Puts the cursor after the last character.
        renameEdit.setSelection(renameEdit.getText().length());

        renameEdit.setOnKeyListener((view1, keyCode, event) -> BillListAdapter.this.onRenameKey(renameDialog, item, renameEdit, position, view1, keyCode, event));

        renameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Blank or whitespace-only text disables OK, which also blocks Enter in
                // onRenameKey; e.g. "  " trims to "" and is refused.
                if (s.toString().trim().isEmpty()) {
                    renameDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    renameDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                }
            }
        });

        // The soft input mode asks for the keyboard to appear with the dialog; any exception from
        // showing it is swallowed.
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
     * The bill is changed in place, persisted by the subclass through saveBill, then its row is
     * rebound at the given position.
     */
    private void renameBill(Bill billItem, String newName, int position) {
        billItem.setName(newName);
        saveBill(billItem);
        notifyItemChanged(position);
    }

public abstract void  saveBill(Bill bill);


    @Override
    public boolean isSelectionActive() {
        // True as soon as one bill id is selected.
        return (selectedBillIds.size() > 0);
    }

    @Override
    public BillViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_bill_list_item, parent, false);
        return new BillViewHolder(itemLayoutView);
    }

    @Override
    public void selectItem(int position) {
        // A placeholder cannot be selected; an id is added only once, so selecting an already
        // selected row does not rebind it.
        Bill item = getItem(position);
        if (item == null) return;
        long id = item.getId();
        if (!selectedBillIds.contains(id)) {
            selectedBillIds.add(id);
            notifyItemChanged(position);
        }
    }

    @Override
    public boolean isItemSelected(int position) {
        // A placeholder row is never reported as selected.
        return ((getItem(position) != null)
                && selectedBillIds.contains(getItem(position).getId()));
    }

    /**
     * Looks up the row's views once so binding does not search the layout again.
     */
    static class BillViewHolder extends RecyclerView.ViewHolder {
        TextView u;
        TextView v;
        IconicsTextView w;
        TextView x;
        LinearLayout y;
        IconicsTextView z;

        BillViewHolder(View itemView) {
            super(itemView);

            this.u = itemView.findViewById(R.id.billNameText);
            this.v = itemView.findViewById(R.id.billDateText);
            this.w = itemView.findViewById(R.id.cancelDeleteView);
            this.x = itemView.findViewById(R.id.deleteUserView);
            this.y = itemView.findViewById(R.id.billListItemLayout);
            this.z = itemView.findViewById(R.id.billRenameView);
        }

    }
}
