/*
 * Builds the bill summary screen and the text shared from it. setupViews wires a RecyclerView of
 * dishes and users through a BillSplitAdapter whose callbacks read and store each user's paid
 * amount and keep the select-all icon in sync. The share button runs a premium check before
 * opening a dialog where the sender picks all users or some of them. On confirmation,
 * buildUserSummary runs once per chosen user. It splits the bill's tax, discount and tips by each
 * user's share of the dish total, adds each user's total, paid and remaining amounts to three
 * running fields, and joins the per-user reports into one message.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.BillSplitAdapter;
import app.nav.Screen;
import app.ops.AppHelper;
import app.ops.AppUtils;
import app.ops.BillCalculator;
import app.ops.BillDataOps;
import app.ops.PreferenceHelper;

import com.brarilor.mobile.splitcheck.R;
import com.brarilor.mobile.splitcheck.dao.Bill;
import com.brarilor.mobile.splitcheck.dao.Dish;
import com.brarilor.mobile.splitcheck.dao.User;
import com.brarilor.mobile.splitcheck.ui.MainActivity;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.view.IconicsImageView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Most methods dereference activity, which onAttach sets only for a MainActivity host, so the
 * fragment needs that host while its view exists.
 */
public class BillSummaryFragment extends Fragment {
    private MainActivity activity;
    private View rootView;
    private TextView totalText;
    private IconicsImageView selectAllIcon;
    private CardView shareButton;
    private CardView checkButton;
    private BillSplitAdapter dishAdapter;
    /**
     * One flag per bill user, indexed like the dialog's list rows; showShareDialog recreates it
     * all false each time the dialog opens.
     */
    private List<Boolean> userChecked;
    /**
     * Tracks whether the adapter has every row toggled; setupViews starts it true, and both the
     * icon click and the adapter callback change it.
     */
    private boolean allSelected;
    /**
     * Read by buildUserReport to decide whether the dish and adjustment lines go into the shared
     * text; reset to true on each dialog open.
     */
    private boolean showDishes = true;
    private BigDecimal totalAmount; // sum of the shared users' totals
    private BigDecimal userAmountTotal; // sum of the amounts paid by the shared users
    private BigDecimal remainingAmount; // sum of the amounts the shared users still have to pay

    /**
     * Appends the three running sums to prefix, so it is only meaningful after onShareConfirmed
     * has reset them and collected every chosen user.
     */
    private String buildTotalsText(String prefix) {
        return prefix + String.format(activity.getString(R.string.bill_total), totalAmount.toPlainString())
                + "\n" + activity.getString(R.string.user_paid) + ": " + userAmountTotal.toPlainString()
                + "\n" + activity.getString(R.string.remaining_amount) + ": " + remainingAmount.toPlainString();
    }

    private void onViewReady() {
    }

    /**
     * Returns false for an empty list, which keeps the share button disabled when no row is
     * ticked.
     */
    private boolean anyUserChecked() {
        for (Boolean checked : userChecked) {
            if (checked) {
                return true;
            }
        }
        return false;
    }

    /**
     * The dishes argument holds the total, paid and remaining rows and is always printed; the
     * adjustments list holds the user's dishes plus tax, tip and discount lines and is printed
     * only while showDishes is on. Prices flagged negative, such as discounts, are shown with the
     * sign flipped.
     */
    private String buildUserReport(String header, List<Dish> dishes, List<Dish> adjustments) {
        String report = header + "\n\n";
        for (Dish dish : dishes) {
            report += " — " + dish.getName() + ": " + dish.getPrice().toPlainString() + "\n";
        }
        if (showDishes) {
            report += "\n" + getString(R.string.adjustments) + ":\n";
            for (Dish dish : adjustments) {
                report += " — " + dish.getName() + ": " + (dish.isNegativePrice() ? dish.getPrice().negate() : dish.getPrice()).toPlainString() + "\n";
            }
        }
        report += "\n— — — — — — — — — — — — — — —\n\n";
        return report;
    }

    /**
     * Builds the total and paid rows, and a remaining row only when total minus paid is non-zero.
     * For example, a total of 30.00 with 20.00 paid adds a 10.00 row, while 30.00 paid adds none.
     * It also adds all three values to the fragment's running sums, so each call must follow a
     * reset of those fields.
     */
    private List<Dish> collectUserDishes(Context context, String userTotal, User user) {
        BigDecimal total = new BigDecimal(userTotal);
        BigDecimal paid = BillDataOps.getUserPaid(activity.getApplication(), activity.getBill(), user);
        List<Dish> dishes = new ArrayList<>();

        Dish totalDish = new Dish();
        totalDish.setName(context.getString(R.string.total));
        totalDish.setPrice(total);
        dishes.add(totalDish);

        Dish paidDish = new Dish();
        paidDish.setName(context.getString(R.string.user_paid));
        paidDish.setPrice(paid);
        dishes.add(paidDish);

        BigDecimal remaining = total.subtract(paid);
        if (remaining.signum() != 0) {
            Dish remainingDish = new Dish();
            remainingDish.setName(context.getString(R.string.remaining_amount));
            remainingDish.setPrice(remaining);
            dishes.add(remainingDish);
        }

        totalAmount = totalAmount.add(total);
        userAmountTotal = userAmountTotal.add(paid);
        remainingAmount = remainingAmount.add(remaining);
        return dishes;
    }

    /**
     * Splits the bill-wide tax, discount and tips in proportion to the user's dishes. For example,
     * if the user's dishes come to 20.00 of an 80.00 bill, the ratio is 0.25, and a tax of 8.00
     * gives 2.00. The summed price of the combined list becomes the user's total for
     * collectUserDishes.
     */
    private String buildUserSummary(User user, boolean includeCorrection) {
        List<Dish> allDishes = activity.getBill().getDishesInBill();
        BigDecimal allTotal = BillCalculator.sumDishPrices(allDishes);
        List<Dish> userDishes = BillCalculator.dishesForUser(user.getId(), allDishes);
        BigDecimal userTotal = BillCalculator.sumDishPrices(userDishes);
        BigDecimal ratio;
        if (allTotal.signum() == 0) { // check for zero
            ratio = BigDecimal.ZERO;
        } else {
            // Rounding mode 6 is half-even; the 10-digit ratio keeps precision before each share
            // is cut to 2 decimals below.
            ratio = userTotal.divide(allTotal, 10, 6);
        }
        BigDecimal userTax = BillCalculator.computeTax(activity.getBill()).multiply(ratio).setScale(2, 6);
        BigDecimal userDiscount = BillCalculator.computeDiscount(activity.getBill()).multiply(ratio).setScale(2, 6);
        BigDecimal userTips = BillCalculator.computeTips(activity.getBill()).multiply(ratio).setScale(2, 6);
        Context ctx = getContext();
        List<Dish> combined = BillCalculator.addAdjustmentDishes(userDishes, userTips, userTax, userDiscount, ctx);
        // The correction value comes from preferences as a string and must parse as a BigDecimal,
        // or the constructor throws.
        if (includeCorrection) {
            String correction = PreferenceHelper.getString2(getContext(), "priceCorrection");
            if (correction != null) {
                Dish correctionDish = new Dish();
                correctionDish.setName(getContext().getString(R.string.price_correction));
                correctionDish.setPrice(new BigDecimal(correction).setScale(2, 6));
                userDishes.add(correctionDish);
            }
        }
        BigDecimal adjustedTotal = BillCalculator.sumDishPrices(combined);
        return buildUserReport(user.getName(), collectUserDishes(getContext(), adjustedTotal.toPlainString(), user), combined);
    }

    /**
     * Must run after onCreateView has inflated rootView, since every lookup here goes through it.
     */
    private void setupViews() {
        activity.setToolbarTitle(activity.getBill().getName());
        totalText = (TextView) rootView.findViewById(R.id.total_sum);
        selectAllIcon = (IconicsImageView) rootView.findViewById(R.id.select_all_icon);
        selectAllIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                allSelected = !allSelected;
                updateSelectAllIcon(allSelected);
                if (dishAdapter != null) {
                    dishAdapter.setAllToggled(allSelected);
                    dishAdapter.refresh();
                }
            }
        });
        // Starts with everything selected; updateSelectAllIcon also writes allSelected, so the
        // field and the icon agree.
        allSelected = true;
        updateSelectAllIcon(allSelected);
        RecyclerView dishList = (RecyclerView) rootView.findViewById(R.id.dish_list);
        dishList.setNestedScrollingEnabled(false);
        dishList.setLayoutManager(new LinearLayoutManager(activity));
        dishList.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration dividerDecoration = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
        dividerDecoration.setDrawable(activity.getResources().getDrawable(R.drawable.list_divider));
        dishList.addItemDecoration(dividerDecoration);
        Bill bill = activity.getBill();
        // The anonymous adapter routes its total display, select-all state and paid amounts back
        // into this fragment and BillDataOps, so paid amounts edited in the list are the same ones
        // collectUserDishes later reads.
        dishList.setAdapter(dishAdapter = new BillSplitAdapter(bill.getDishesInBill(), bill.getUsersInBill()) {
            @Override
            public void showTotal(BigDecimal total) {
                showTotalAmount(total);
            }

            @Override
            public void setAllSelected(boolean isAllSelected) {
                allSelected = isAllSelected;
                updateSelectAllIcon(isAllSelected);
            }

            @Override
            public BigDecimal computeShare(User user) {
                return BillDataOps.getUserPaid(activity.getApplication(), activity.getBill(), user);
            }

            @Override
            public void saveShare(User user, BigDecimal amount) {
                BillDataOps.setUserPaid(activity.getApplication(), activity.getBill(), user, amount);
            }
        });
        // Tips, tax and discount are computed once here; later bill changes reach the adapter only
        // when the view is rebuilt.
        dishAdapter.setTips(BillCalculator.computeTips(bill));
        dishAdapter.setTax(BillCalculator.computeTax(bill));
        dishAdapter.setDiscount(BillCalculator.computeDiscount(bill));

        shareButton = (CardView) rootView.findViewById(R.id.share_btn);
        shareButton.setOnClickListener(view -> onShareClicked(view));
        checkButton = (CardView) rootView.findViewById(R.id.check_btn);
        checkButton.setOnClickListener(view -> onCheckClicked(view));
        onViewReady();
    }

    /**
     * A current premium user opens the dialog directly. A former premium user is sent to the ad
     * path or the upgrade screen depending on the remote flag. Any other user always takes the ad
     * path.
     */
    private void onShareClicked(View v) {
        if (activity.isPremium()) {
            activity.logEvent("Share");
            showShareDialog();
        } else if (activity.wasPremium()) {
            if (FirebaseRemoteConfig.getInstance().getBoolean("enableShareInFreeVersion")) {
                shareWithAd();
            } else {
                activity.logEvent("Pro Content - Share");
                activity.navigateTo(Screen.UPGRADE_TO_PRO);
            }
        } else {
            shareWithAd();
        }
    }

    private void onCheckClicked(View v) {
        activity.navigateTo(Screen.CHECK);
    }

    /**
     * Builds and sends the share text from the dialog's current switches and ticks.
     */
    private void onShareConfirmed(SwitchCompat allSwitch, ListView userList, List users,
                                  DialogInterface dialog, int which) {
        // The three running sums are zeroed first because each buildUserSummary call adds to them
        // through collectUserDishes.
        String message = "";
        int selectedCount = 0;

        // sum of the shared users' totals
        totalAmount = new BigDecimal(0);
        // amount paid by the shared users
        userAmountTotal = new BigDecimal(0);
        // amount the shared users still have to pay
        remainingAmount = new BigDecimal(0);

        // With the all switch off, only ticked rows are reported, and selectedCount records how
        // many were ticked.
        if (!allSwitch.isChecked()) {
            for (int i = 0; i < userList.getCount(); i++) {
                if (userChecked.get(i)) {
                    // the price correction is added only for the last user in the list
                    message += buildUserSummary((User) users.get(i), i == (userList.getCount() - 1));
                    selectedCount++;
                }
            }
        } else {
            // With the all switch on, every user is reported and selectedCount stays 0.
            for (int i = 0; i < users.size(); i++) {
                message += buildUserSummary((User) users.get(i), i == (userList.getCount() - 1));
            }
        }

        // A single reported user is shared without the totals block. Otherwise, as with two ticked
        // users or the all switch on in a bill of several users, buildTotalsText appends the
        // combined totals, paid amounts and remaining amounts.
        if (selectedCount == 1 || userChecked.size() == 1) {
            AppHelper.shareApp(activity, activity.getBill().getName() + "\n\n" + message, activity.getBill().getName());
        } else {
            String summary = buildTotalsText(activity.getBill().getName() + "\n\n" + message);
            AppHelper.shareApp(activity, summary, activity.getBill().getName());
        }
        // Marks the bill as shared on the activity once the share intent has been handed off.
        activity.setCheckShared(true);
    }

    private static void ignoreDialogClick(DialogInterface dialog, int which) {
        // Do nothing.
    }

    /**
     * Switching to all hides the list and always allows sharing; switching back shows the list and
     * allows sharing only if some row is still ticked.
     */
    private void onSelectAllToggled(ListView userList, AlertDialog dialog, CompoundButton buttonView,
                                    boolean isChecked) {
        if (isChecked) {
            userList.setVisibility(View.GONE);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        } else {
            userList.setVisibility(View.VISIBLE);
            if (anyUserChecked()) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            } else {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            }
        }
    }

    private void onShowDishesToggled(CompoundButton buttonView, boolean isChecked) {
        showDishes = isChecked;
    }

    /**
     * Toggles both the stored flag and the row mark, then enables the share button exactly when at
     * least one flag is true.
     */
    private void onUserItemClicked(AlertDialog dialog, AdapterView<?> parent, View view, int position, long id) {
        CheckedTextView listItem = (CheckedTextView) view;
        if (listItem.isChecked()) {
            userChecked.set(position, Boolean.FALSE);
            listItem.setChecked(false);
            if (anyUserChecked()) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            } else {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            }
        } else {
            userChecked.set(position, Boolean.TRUE);
            listItem.setChecked(true);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        }
    }

    /**
     * The dialog starts with both switches on and no rows ticked, so sharing is first possible
     * through the all option.
     */
    private void showShareDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LinearLayout inflated = (LinearLayout) getLayoutInflater().inflate(R.layout.view_share_dialog, null);
        ListView userList = (ListView) inflated.findViewById(R.id.user_list);
        SwitchCompat allSwitch = (SwitchCompat) inflated.findViewById(R.id.all_switch);
        allSwitch.setChecked(true);
        SwitchCompat showDishesSwitch = (SwitchCompat) inflated.findViewById(R.id.show_dishes_switch);
        showDishesSwitch.setChecked(true);
        showDishes = true;
        List<User> users = activity.getBill().getUsersInBill();
        userList.setAdapter(new ArrayAdapter<String>(activity,
                android.R.layout.simple_list_item_multiple_choice, BillCalculator.userNames(users)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row shows the mark of its own user, not of the row it showed before.
                CheckedTextView row = (CheckedTextView) super.getView(position, convertView, parent);
                // userChecked is filled further down, before the dialog is shown, so it exists by
                // the time any row is drawn.
                row.setChecked(userChecked.get(position));
                return row;
            }
        });
        // Sized and filled to match users, so position i in the list always has a flag.
        userChecked = new ArrayList<Boolean>(users.size());
        for (int i = 0; i < users.size(); i++) {
            userChecked.add(Boolean.FALSE);
        }
        builder.setView(inflated).setTitle(getString(R.string.share_check)).setPositiveButton(activity.getResources().getString(R.string.share_action),
                (dialog, which) -> onShareConfirmed(allSwitch, userList, users, dialog, which)).setNegativeButton(activity.getResources().getString(R.string.action_cancel), (dialog, which) -> ignoreDialogClick(dialog, which));

        final AlertDialog dialog = builder.create();

        // attach listeners to the switch
        allSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onSelectAllToggled(userList, dialog, buttonView, isChecked));

        showDishesSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onShowDishesToggled(buttonView, isChecked));

        // attach listeners to the list. Click on a plain item
        userList.setOnItemClickListener((parent, view, position, id) ->
                onUserItemClicked(dialog, parent, view, position, id));
        // The positive button exists only after show(), so it is enabled here to match the all
        // switch starting on.
        try {
            dialog.show();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Marks the bill changed and may show an interstitial before opening the same share dialog as
     * the premium path.
     */
    private void shareWithAd() {
        activity.setBillChanged(true);
        activity.maybeShowInterstitial();
        activity.logEvent("Share with ad");
        showShareDialog();
    }

    /**
     * Chooses a checked or empty square icon and tints it with the theme's iconics color on every
     * call, so it needs a non-null context.
     */
    private void updateSelectAllIcon(boolean isAllSelected) {
        allSelected = isAllSelected;
        IconicsDrawable icon = new IconicsDrawable(getContext(),
                allSelected ? FontAwesome.Icon.faw_check_square : FontAwesome.Icon.faw_square);
        selectAllIcon.setIcon(icon);
        selectAllIcon.setColorFilter(AppUtils.resolveThemeColor(getContext(), R.attr.iconics_color));
    }

    /**
     * Formats total into the bill_total string; the adapter calls this through its showTotal
     * callback.
     */
    private void showTotalAmount(BigDecimal total) {
        totalText.setText(getString(R.string.bill_total, total));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout into rootView before setupViews, which reads every view from it.
        setHasOptionsMenu(true);
        rootView = inflater.inflate(R.layout.frag_bill_summary, container, false);
        setupViews();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to the activity after detaching.
        activity = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other host leaves activity null.
        if (context instanceof MainActivity) {
            activity = (MainActivity) context;
        }
    }
}
