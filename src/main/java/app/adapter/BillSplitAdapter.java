/*
 * Shows one row per user with that user's part of a shared bill, a collapsible list of the lines
 * behind it, and an initials toggle that marks the row as selected. On each bind the user's dish
 * sum is divided by the sum of all dish prices, and that ratio scales tip, discount and total. The
 * rounded result is stored per position in userShares. When the last position binds, the sum of
 * the recorded row amounts is compared with the whole bill and the difference is saved under
 * "priceCorrection". Selection is kept by position in selectedRows, and updateSelectedTotal passes
 * the sum of the selected shares to showTotal. tip, discount and total must be set before any row
 * binds, because bindHolder multiplies them directly.
 */
package app.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brarilor.mobile.splitcheck.R;
import com.brarilor.mobile.splitcheck.dao.Dish;
import com.brarilor.mobile.splitcheck.dao.User;

import app.ops.AppUtils;
import app.ops.BillCalculator;
import app.ops.PreferenceHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public abstract class BillSplitAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The toggle view each position currently shows, so setAllToggled can restyle the rows on
     * screen.
     */
    private SparseArray<ToggleButton> toggleButtons;
    /**
     * The rounded share per position, replaced on each bind; a position that has not been bound
     * has no entry and adds nothing to updateSelectedTotal.
     */
    private SparseArray<BigDecimal> userShares;
    /**
     * Selection and amount of each row by position, kept apart from the recycled row views; a row
     * is selected until it is deselected.
     */
    private SparseBooleanArray selectedRows = new SparseBooleanArray();
    /**
     * The unrounded adjusted sum per position, read when the last row binds to work out the
     * rounding difference.
     */
    private SparseArray<BigDecimal> rowAmounts = new SparseArray<>();

    private List<Dish> dishes;
    private List<User> users;

    /**
     * Bill-wide amounts that bindHolder scales for each user by that user's ratio.
     */
    private BigDecimal total;
    private BigDecimal tip;
    private BigDecimal discount;

    /**
     * The lists are stored as given, and each row looks up users by its position, so users and
     * rows stay in the same order; the user count is only the initial capacity of the arrays.
     */
    public BillSplitAdapter(List<Dish> dishes, List<User> users) {
        this.dishes = dishes;
        this.users = users;
        this.toggleButtons = new SparseArray<>(users.size());
        this.userShares = new SparseArray<>(users.size());
    }

    private static class DishViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        ToggleButton toggle;
        RecyclerView usersList;
        LinearLayout container;
        ImageView addIcon;

        DishViewHolder(View v) {
            super(v);
            name = v.findViewById(R.id.user_name);
            toggle = v.findViewById(R.id.user_name_toggle);
            usersList = v.findViewById(R.id.users_rv);
            container = v.findViewById(R.id.layout_user);
            addIcon = v.findViewById(R.id.user_add_dish);
        }
    }

    /**
     * Builds the three summary lines: the parsed userShare, the computeShare value for that user,
     * and their difference; for "30.00" and a computeShare of 12.50 this gives 30.00, 12.50 and
     * 17.50.
     */
    private List<Dish> buildDishList(Context context, String userShare, int position) {
        BigDecimal total = new BigDecimal(userShare);
        BigDecimal share = computeShare(users.get(position));
        BigDecimal rest = total.subtract(share);

        List<Dish> list = new ArrayList<>();

        Dish dishUserTotal = new Dish();
        dishUserTotal.setName(context.getString(R.string.sum_total));
        dishUserTotal.setPrice(total);
        list.add(dishUserTotal);

        Dish dishShare = new Dish();
        dishShare.setName(context.getString(R.string.dish_share));
        dishShare.setPrice(share);
        list.add(dishShare);

        Dish dishRest = new Dish();
        dishRest.setName(context.getString(R.string.dish_minus));
        dishRest.setPrice(rest);
        list.add(dishRest);

        return list;
    }

    /**
     * A position never toggled counts as selected, through the default of true; only a full
     * selection calls setAllSelected(true), and any other state calls nothing.
     */
    private void selectAllIfAllChecked() {
        boolean allChecked = true;
        for (int i = 0; i < getItemCount(); i++) {
            if (!selectedRows.get(i, true)) {
                allChecked = false;
                break;
            }
        }
        if (allChecked) {
            setAllSelected(true);
        }
    }

    private void bindHolder(final DishViewHolder holder, final int position) {
        final Context context = holder.name.getContext();
        holder.name.setText(users.get(position).getName());
        String initials = AppUtils.getInitials(users.get(position).getName());
        holder.toggle.setTextOff(initials);
        holder.toggle.setTextOn(initials);
        holder.toggle.setText(initials);

        BigDecimal dishPricesTotal = BillCalculator.sumDishPrices(dishes);
        List<Dish> userDishes = BillCalculator.dishesForUser(users.get(position).getId(), dishes);
        BigDecimal userDishTotal = BillCalculator.sumDishPrices(userDishes);

        // The user's part of all dish prices, at 10 decimals; it is zero when the dish prices sum
        // to zero, so there is no division by zero. Example: 10 of 40 gives 0.25, and a tip of 8
        // then gives 2.00.
        final BigDecimal ratio = dishPricesTotal.signum() == 0 ? BigDecimal.ZERO : userDishTotal.divide(dishPricesTotal, 10, BigDecimal.ROUND_HALF_EVEN);
        BigDecimal userTip = tip.multiply(ratio).setScale(2, BigDecimal.ROUND_HALF_EVEN);
        BigDecimal userDiscount = discount.multiply(ratio).setScale(2, BigDecimal.ROUND_HALF_EVEN);
        // Each scaled amount is rounded to cents on its own, so the rows can miss the bill by a
        // few cents; the last row measures that difference.
        BigDecimal userTotal = total.multiply(ratio).setScale(2, BigDecimal.ROUND_HALF_EVEN);

        // The sum of this list is this row's amount and, rounded, the user's share.
        final List<Dish> adjusteedDishes = BillCalculator.addAdjustmentDishes(userDishes, userTip, userTotal, userDiscount, context);

        BigDecimal adjustedDishTotalSum = BillCalculator.sumDishPrices(adjusteedDishes);

        // Each bind replaces its row's amount, so a row bound again is not counted twice.
        rowAmounts.put(position, adjustedDishTotalSum);

        //the last user gets the rounding difference
        if (position == getItemCount() - 1) {
            // The whole bill is dish prices plus tip minus discount plus total: 40 + 8 - 4 + 3 =
            // 47; rows that sum to 46.99 give a correction of 0.01.
            BigDecimal totalMinusDiscount = dishPricesTotal.add(tip).subtract(discount);
            BigDecimal totalSum = totalMinusDiscount.add(total);
            // The adjusted amounts of all rows bound so far.
            BigDecimal paidTotal = new BigDecimal(0);
            // Only positions already bound have entries, so the sum covers those rows.
            for (int i = 0; i < rowAmounts.size(); i++) {
                paidTotal = paidTotal.add(rowAmounts.valueAt(i));
            }
            BigDecimal correction = totalSum.subtract(paidTotal).setScale(2, BigDecimal.ROUND_HALF_EVEN);

            // The whole bill is shown here; a later updateSelectedTotal call replaces it with the
            // sum of the selected rows.
            showTotal(totalSum.setScale(2, BigDecimal.ROUND_HALF_EVEN));
            // A nonzero correction is saved as a plain string under "priceCorrection", and a zero
            // correction clears that key by saving null.
            if (correction.signum() != 0) {
                Dish dishCorrection = new Dish();
                dishCorrection.setName(context.getString(R.string.correction));
                dishCorrection.setPrice(correction);
                userDishes.add(dishCorrection);
                PreferenceHelper.setString(context, "priceCorrection", correction.toPlainString());
            } else {
                PreferenceHelper.setString(context, "priceCorrection", null);
            }
        }

        // This rounded value is captured by the dialog and the expand listener below, so they keep
        // the amount from this bind until the row is bound again.
        final BigDecimal userShare = BillCalculator.sumDishPrices(adjusteedDishes).setScale(2, BigDecimal.ROUND_HALF_EVEN);
        userShares.put(position, userShare);

        // Each bind creates a new layout manager and DishAdapter, so a recycled row keeps none of
        // the previous user's lines.
        holder.usersList.setNestedScrollingEnabled(false);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        holder.usersList.setLayoutManager(linearLayoutManager);
        holder.usersList.setItemAnimator(new DefaultItemAnimator());
        // A tap on a line opens a dialog with a decimal field filled with the user's computeShare,
        // rounded to cents. Either the positive button or Enter applies the typed amount through
        // applyAmount.
        final DishAdapter dishAdapter = new DishAdapter() {
            @Override
            public void onItemAction() {
                final Context context = holder.name.getContext();

                LayoutInflater layoutInflater = LayoutInflater.from(context);
                LinearLayout general = (LinearLayout) layoutInflater.inflate(R.layout.popup_user_share, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                final EditText input = (EditText) general.getChildAt(0);
                builder.setView(general)
                        .setTitle(context.getString(R.string.dish_share))
                        .setPositiveButton(context.getResources().getString(R.string.button_yes), (dialog, which) -> confirmFromDialog(input, holder, userShare, dialog, which))
                        .setNegativeButton(context.getResources().getString(R.string.button_no), null);
                final AlertDialog dialog = builder.create();

                input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                // This uses the holder's position at the time of the tap, which can differ from
                // the position captured at bind.
                final BigDecimal share = computeShare(users.get(holder.getBindingAdapterPosition())).setScale(2, BigDecimal.ROUND_HALF_EVEN);
                input.setText(String.valueOf(share));
                input.setSelection(input.getText().length());
                input.setOnKeyListener((v, keyCode, event) -> confirmFromKey(input, dialog, holder, userShare, v, keyCode, event));
                input.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // A blank field disables the positive button, and confirmFromKey checks
                        // that state too, so blank text never reaches applyAmount.
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!s.toString().trim().isEmpty());
                    }
                });
                // The keyboard is asked to show with the dialog; any exception thrown while
                // showing it is caught and ignored, and nothing is applied.
                try {
                    if (dialog.getWindow() != null) {
                        dialog.getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    }
                    dialog.show();
                    input.requestFocus();
                } catch (Exception e) {
                }
            }

            // Acts only on the Enter key-down event with non-empty text and an enabled button, so
            // a single press applies once and not again on key-up. It returns true only then;
            // every other key goes on to the field as usual.
            private boolean confirmFromKey(EditText input, final AlertDialog dialog, DishViewHolder holder, final BigDecimal userShare, View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                if (input.getText().toString().length() > 0 && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN && dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled()) {

                    applyAmount(input.getText().toString(), this, holder, userShare);

                    dialog.dismiss();
                    handled = true;
                }
                return handled;
            }

            // The AlertDialog closes on its own after a button click, so only the amount is
            // applied here.
            private void confirmFromDialog(EditText input, DishViewHolder holder, final BigDecimal userShare, DialogInterface dialog, int which) {
                applyAmount(input.getText().toString(), this, holder, userShare);
            }
        };
        holder.usersList.setAdapter(dishAdapter);

        List<Dish> list = buildDishList(context, userShare.toPlainString(), holder.getBindingAdapterPosition());

        dishAdapter.addDishes(list);
        dishAdapter.notifyDataSetChanged();

        // The row shows its stored selection, or selected if it has none; with notify off, binding
        // never calls setAllSelected or changes the total.
        styleToggle(holder.toggle, holder.getBindingAdapterPosition(), selectedRows.get(position, true), false);

        holder.toggle.setOnClickListener(v -> onToggleClick(holder, v));

        // Stored by position for select-all; a recycled toggle leaves the position it showed before.
        int previous = toggleButtons.indexOfValue(holder.toggle);
        if (previous >= 0) toggleButtons.removeAt(previous);
        toggleButtons.put(position, holder.toggle);

        holder.addIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_add_white_24dp));

        //expand or collapse the detailed dish list
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Three items or fewer means the row is collapsed. Expanding shows the summary, a
                // blank Dish as a separator, then the adjusted lines; collapsing rebuilds only the
                // summary. The icon changes with each.
                if (dishAdapter.getItemCount() <= 3) {


                    dishAdapter.clearDishes();

                    List<Dish> list = buildDishList(context, userShare.toPlainString(), holder.getBindingAdapterPosition());

                    dishAdapter.addDishes(list);
                    dishAdapter.addDish(new Dish());
                    dishAdapter.addDishes(adjusteedDishes);
                    dishAdapter.notifyDataSetChanged();

                    holder.addIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_expand_more_white_24dp));
                } else {
                    dishAdapter.clearDishes();

                    List<Dish> list = buildDishList(context, userShare.toPlainString(), holder.getBindingAdapterPosition());

                    dishAdapter.addDishes(list);
                    dishAdapter.notifyDataSetChanged();
                    holder.addIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_add_white_24dp));
                }
            }
        };
        holder.addIcon.setOnClickListener(listener);
        holder.name.setOnClickListener(listener);
        // The icon is hidden when there are no adjusted lines, but tapping the name still runs the
        // same listener.
        holder.addIcon.setVisibility(adjusteedDishes.size() > 0 ? View.VISIBLE : View.GONE);
    }

    private void onToggleClick(DishViewHolder holder, View v) {
        // The new state is the opposite of the view's current selected flag, and notify is on, so
        // select-all and the total follow the click.
        styleToggle(holder.toggle, holder.getBindingAdapterPosition(), !holder.toggle.isSelected(), true);
    }

    /**
     * The toggle background must be a GradientDrawable. Selected means filled with the user's
     * color and light text; unselected means transparent with a 1 px stroke and colored text. The
     * state is saved first, so selectAllIfAllChecked and updateSelectedTotal already see it.
     */
    private void styleToggle(ToggleButton toggle, int position, boolean selected, boolean notifyClick) {
        GradientDrawable bgShape = (GradientDrawable) toggle.getBackground();
        final int color = AppUtils.getUserColor(position, getItemCount());
        final Context context = toggle.getContext();
        selectedRows.put(position, selected);
        if (selected) {

            bgShape.setColor(ContextCompat.getColor(context, color));
            toggle.setTextColor(ContextCompat.getColor(context, R.color.primary_text_light));

            toggle.setSelected(true);

            if (notifyClick) {
                selectAllIfAllChecked();
            }
        } else {
            bgShape.setColor(Color.TRANSPARENT);
            bgShape.setStroke(1, ContextCompat.getColor(context, color));
            toggle.setTextColor(ContextCompat.getColor(context, color));
            toggle.setSelected(false);

            if (notifyClick) {
                setAllSelected(false);
            }
        }

        if (notifyClick) {
            updateSelectedTotal();
        }
    }

    private void applyAmount(String inputText, DishAdapter adapter, DishViewHolder holder, final BigDecimal userShare) {
        // Only non blank text reaches this point, and it is parsed as a BigDecimal. Order: split
        // in the row's list, save, restyle the toggle, then ask for a rebind of all rows, which
        // keep their selection.
        BigDecimal newShare = BillCalculator.parseAmount(inputText, false);
        adapter.splitPrice(newShare);
        saveShare(users.get(holder.getBindingAdapterPosition()), newShare);
        updateToggleStyle(holder, newShare, userShare);
        notifyDataSetChanged();
    }

    /**
     * A new amount below the row's share marks it unselected, and an equal or larger one marks it
     * selected: with a share of 20.00, 15.00 unselects and 20.00 or 25.00 selects. It calls
     * neither setAllSelected nor the total update; the rebind in applyAmount redraws the rows.
     */
    private void updateToggleStyle(DishViewHolder holder, BigDecimal newShare, final BigDecimal userShare) {
        GradientDrawable bgShape = (GradientDrawable) holder.toggle.getBackground();
        final int color = AppUtils.getUserColor(holder.getBindingAdapterPosition(), getItemCount());
        final Context context = holder.toggle.getContext();

        if (userShare.subtract(newShare).compareTo(BigDecimal.ZERO) > 0) {
            bgShape.setColor(Color.TRANSPARENT);
            bgShape.setStroke(1, ContextCompat.getColor(context, color));
            holder.toggle.setTextColor(ContextCompat.getColor(context, color));
            holder.toggle.setSelected(false);
        } else {
            bgShape.setColor(ContextCompat.getColor(context, color));
            holder.toggle.setTextColor(ContextCompat.getColor(context, R.color.primary_text_light));

            holder.toggle.setSelected(true);
        }
        selectedRows.put(holder.getBindingAdapterPosition(), holder.toggle.isSelected());
    }

    /**
     * Every position is marked, including rows with no toggle yet; the stored toggles are then
     * restyled with notify off, so setAllSelected is not called back and the total is not
     * recomputed, which is left to refresh.
     */
    public void setAllToggled(boolean isSelected) {
        for (int i = 0; i < getItemCount(); i++) {
            selectedRows.put(i, isSelected);
        }
        for (int i = 0; i < toggleButtons.size(); i++) {
            styleToggle(toggleButtons.valueAt(i), toggleButtons.keyAt(i), isSelected, false);
        }
    }

    public void setDiscount(BigDecimal discount) {
        this.discount = discount;
    }

    public void setTip(BigDecimal tip) {
        this.tip = tip;
    }

    /**
     * Another name for setTip.
     */
    public void setTips(BigDecimal tips) {
        setTip(tips);
    }

    public void setTotal(BigDecimal total) {
        this.total = total;
    }

    /**
     * Writes the same field as setTotal.
     */
    public void setTax(BigDecimal tax) {
        setTotal(tax);
    }

    /**
     * Called from a toggle click: with true when every row is selected, and with false on any
     * deselect.
     */
    abstract public void setAllSelected(boolean selected);

    /**
     * Called with the user at the row's current position when a dialog amount is applied.
     */
    abstract public void saveShare(User user, BigDecimal share);

    /**
     * Receives the whole bill when the last row binds, and the selected sum from
     * updateSelectedTotal.
     */
    abstract public void showTotal(BigDecimal total);

    /**
     * Supplies the middle summary line and the dialog's starting value.
     */
    abstract public BigDecimal computeShare(User user);

    public void updateSelectedTotal() {
        // Starts at zero with scale 2, so no bound or no selected rows shows 0.00; a position with
        // no stored selection counts as selected.
        BigDecimal selectedTotal = new BigDecimal(0).setScale(2, BigDecimal.ROUND_HALF_EVEN);
        for (int i = 0; i < userShares.size(); i++) {
            if (selectedRows.get(userShares.keyAt(i), true)) {
                selectedTotal = selectedTotal.add(userShares.valueAt(i));
            }
        }
        showTotal(selectedTotal);
    }

    public void refresh() {
        updateSelectedTotal();
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder only creates DishViewHolder, so this check always passes for holders
        // from this adapter.
        if (holder instanceof DishViewHolder) {
            bindHolder((DishViewHolder) holder, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent for its layout params but not attached, as RecyclerView
        // attaches the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user, parent, false);
        return new DishViewHolder(view);
    }
}
