/*
 * The views are built from the bill that MainActivity holds. The dish adapter's callbacks are
 * wired to BillDataOps writes, and the buttons lead to the people screen, the add dialog, the
 * summary and the two scanning paths. The camera path asks for the camera permission before
 * starting CaptureActivity. The image path picks an image and then starts CaptureActivity with its
 * URI. A recognized result is parsed into the bill by ReceiptParser. The add dialog keeps one
 * share count per person in a map, which the toggles and the plus and minus buttons update
 * together with the button look.
 */
package com.brarilor.mobile.splitcheck.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brarilor.mobile.splitcheck.R;
import com.brarilor.mobile.splitcheck.core.CaptureActivity;
import com.brarilor.mobile.splitcheck.dao.Bill;
import com.brarilor.mobile.splitcheck.dao.Dish;
import com.brarilor.mobile.splitcheck.dao.User;
import com.mikepenz.iconics.view.IconicsButton;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.adapter.SwipeSelectCallback;
import app.adapter.DishListAdapter;
import app.nav.Screen;
import app.ops.AppHelper;
import app.ops.BillCalculator;
import app.ops.BillDataOps;
import app.ops.ViewUtils;
import app.ui.ViewClickForwarder;

/**
 * The check screen: the dishes of the current bill and who shares each of them. Every change is
 * stored at once through BillDataOps.
 */
public class DishesFragment extends Fragment {
    /**
     * The request codes tell apart the answers that arrive in onActivityResult and
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CAPTURE = 1;
    private static final int REQUEST_IMAGE = 2;
    private static final int REQUEST_CAMERA_PERMISSION = 3;
    /** CaptureActivity's result code for a recognized receipt. */
    private static final int RESULT_RECOGNIZED = 123;

    /**
     * Set in onAttach and cleared in onDetach; onCreateView reads it immediately, so the fragment
     * must be attached to a MainActivity.
     */
    private MainActivity mainActivity;
    /**
     * The same Bill object is handed to the adapter, so list changes made here and in the adapter
     * are seen by both.
     */
    private Bill bill;
    private DishListAdapter dishAdapter;
    private RecyclerView dishList;
    private TextView emptyHint;
    /**
     * The adapter's onUsersChanged also turns this switch off.
     */
    private SwitchCompat splitSwitch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dishes, container, false);
        bill = mainActivity.getBill();
        mainActivity.setToolbarTitle(bill.getName());
        emptyHint = view.findViewById(R.id.dishes_empty_hint);
        setupDishList(view);
        splitSwitch = view.findViewById(R.id.split_equally_switch);
        // The initial state is set before the listener is attached, so restoring it does not call
        // setSplitEqually.
        splitSwitch.setChecked(bill.getSplitEquallyPrimitive());
        splitSwitch.setOnCheckedChangeListener((button, isChecked) -> setSplitEqually(isChecked));
        view.findViewById(R.id.people_button).setOnClickListener(v -> mainActivity.navigateTo(Screen.ADD_USERS));
        view.findViewById(R.id.add_dish_button).setOnClickListener(v -> showAddDishDialog());
        view.findViewById(R.id.result_button).setOnClickListener(v -> showResult());
        view.findViewById(R.id.camera_button).setOnClickListener(v -> startCapture());
        view.findViewById(R.id.file_button).setOnClickListener(v -> startFileCapture());
        updateEmptyHint();
        return view;
    }

    private void setupDishList(View view) {
        dishList = view.findViewById(R.id.dishes_list);
        dishList.setLayoutManager(new LinearLayoutManager(mainActivity));
        // Each adapter callback writes its change to storage as soon as it happens.
        dishAdapter = new DishListAdapter(bill) {
            @Override
            public void deleteDish(Long dishId) {
                // Removal needs the Dish object, so the id is looked up in the bill's loaded list.
                BillDataOps.removeDishFromBill(mainActivity.getApplication(), dishById(dishId), bill);
            }

            @Override
            public void assignUser(Long userId, Long dishId) {
                BillDataOps.addUserToDish(mainActivity.getApplication(), userId, dishId);
            }

            @Override
            public void unassignUser(Long userId, Long dishId) {
                // removeUserFromDish takes the dish id before the user id, the reverse of
                // addUserToDish's order.
                BillDataOps.removeUserFromDish(mainActivity.getApplication(), dishId, userId);
            }

            @Override
            public void updateDish(Dish dish) {
                BillDataOps.updateDish(mainActivity.getApplication(), dish);
            }

            @Override
            public void updateDishUsers(Long dishId, Map<Long, Integer> userCounts) {
                BillDataOps.setDishUserCounts(mainActivity.getApplication(), dishId, userCounts);
            }

            @Override
            public void onUsersChanged() {
                // A share set by hand ends the equal split, so people added later share nothing yet.
                splitSwitch.setChecked(false);
            }

            @Override
            public void onSelectionChanged() {
                updateEmptyHint();
            }
        };
        // Swipe gestures on rows are handled by SwipeSelectCallback on the same adapter.
        new ItemTouchHelper(new SwipeSelectCallback(dishAdapter)).attachToRecyclerView(dishList);
        dishList.setAdapter(dishAdapter);
    }

    private Dish dishById(Long dishId) {
        for (Dish dish : bill.getDishesInBill()) {
            // Long.equals compares values; == on boxed Longs would compare identity and could fail
            // for larger ids.
            if (dish.getId().equals(dishId)) {
                return dish;
            }
        }
        // Reached when no dish in the bill has this id.
        return null;
    }

    private void updateEmptyHint() {
        // The hint shows only while the bill has no dishes.
        emptyHint.setVisibility(bill.getDishesInBill().isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Splitting equally shares every dish between everybody on the bill, now and for the people
     * added later; switching it off keeps the shares as they are.
     */
    private void setSplitEqually(boolean splitEqually) {
        // Returning early on an unchanged value keeps a repeated event from storing the bill or
        // resetting shares again.
        if (bill.getSplitEquallyPrimitive() == splitEqually) {
            return;
        }
        bill.setIsSplitEqually(splitEqually);
        BillDataOps.updateBill(mainActivity.getApplication(), bill);
        if (splitEqually) {
            BillDataOps.resetBillDishUsers(mainActivity.getApplication(), bill);
            // Every dish's shares may have changed, so the whole list is redrawn.
            dishAdapter.notifyDataSetChanged();
        }
    }

    /** The summary opens once every dish is shared (or free); otherwise the first open dish shows. */
    private void showResult() {
        if (BillCalculator.allDishesAssigned(bill.getDishesInBill(), bill.getUsersInBill())) {
            mainActivity.navigateTo(Screen.RESULT);
            return;
        }
        // -1 means no unassigned dish was found; in that case only the message shows.
        int unassigned = BillCalculator.indexOfUnassignedDish(bill.getDishesInBill());
        if (unassigned != -1) {
            dishList.scrollToPosition(unassigned);
        }
        // With nobody on the bill, the message points to adding people rather than to an unshared
        // dish.
        Toast.makeText(mainActivity, bill.getUsersInBill().isEmpty() ? R.string.dishes_no_people
                : R.string.dishes_unassigned, Toast.LENGTH_SHORT).show();
    }

    /** Camera button: scans a receipt; CaptureActivity needs the camera permission first. */
    private void startCapture() {
        if (ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The answer arrives in onRequestPermissionsResult, which calls startCapture again
            // once the permission is granted.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            return;
        }
        startActivityForResult(new Intent(mainActivity, CaptureActivity.class), REQUEST_CAPTURE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only one permission is requested, so only the first result is checked; a denial or an
        // empty result does nothing.
        if (requestCode == REQUEST_CAMERA_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCapture();
        }
    }

    /** Picture button: reads a receipt from an image the user picks. */
    private void startFileCapture() {
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_IMAGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picked image goes to CaptureActivity with its URI as "pathToFile" under
        // REQUEST_CAPTURE, so both scanning paths end in the branch below.
        if (requestCode == REQUEST_IMAGE && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            startActivityForResult(new Intent(mainActivity, CaptureActivity.class)
                    .putExtra("pathToFile", data.getData().toString()), REQUEST_CAPTURE);
        } else if (requestCode == REQUEST_CAPTURE && resultCode == RESULT_RECOGNIZED) {
            // The recognized text comes in the "data" extra, with the price positions in
            // "priceBounds".
            ReceiptParser.addToBill(mainActivity.getApplication(), bill, data.getStringExtra("data"),
                    data.getIntegerArrayListExtra("priceBounds"));
            // The parser may add any number of dishes, so the whole list is refreshed.
            dishAdapter.notifyDataSetChanged();
            updateEmptyHint();
        }
    }

    /**
     * The add dialog is the edit dialog of DishListAdapter: a name, a price and how many shares
     * each person takes; "everybody" gives each person one share.
     */
    private void showAddDishDialog() {
        final Context context = mainActivity;
        final ScrollView dialogLayout = (ScrollView) LayoutInflater.from(context).inflate(R.layout.dialog_edit_dish, null);
        final CheckBox allCheck = dialogLayout.findViewById(R.id.AAfilledCB);
        final LinearLayout usersLayout = dialogLayout.findViewById(R.id.AAlayoutWithCounts);
        final EditText nameInput = dialogLayout.findViewById(R.id.AAdishName);
        final EditText priceInput = dialogLayout.findViewById(R.id.AAdishPrice);
        // Every person on the bill starts with zero shares; the map is filled in place by the row
        // buttons and read when Save is pressed.
        final Map<Long, Integer> counts = new HashMap<>();
        for (User user : bill.getUsersInBill()) {
            counts.put(user.getId(), 0);
        }
        boolean hasUsers = bill.getUsersInBill().size() > 0;
        // "Everybody" starts from the bill's equal-split flag and is hidden when there are no
        // people to share with.
        allCheck.setChecked(bill.getSplitEquallyPrimitive());
        allCheck.setVisibility(hasUsers ? View.VISIBLE : View.GONE);
        // Per-person rows show only when there are people and "everybody" is off.
        usersLayout.setVisibility(hasUsers && !allCheck.isChecked() ? View.VISIBLE : View.GONE);
        allCheck.setOnCheckedChangeListener((button, isChecked) -> usersLayout.setVisibility(isChecked ? View.GONE : View.VISIBLE));

        // Each returned FrameLayout wraps a ToggleButton whose tag holds the person's id, as the
        // casts below rely on.
        List<FrameLayout> userViews = DishListAdapter.buildUserToggles(context, null, bill);
        // The chevrons swap for right-to-left layouts, so minus always points toward the start
        // side.
        boolean isEn = AppHelper.isLeftToRight();
        for (int i = 0; i < userViews.size(); i++) {
            LinearLayout userLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.userlayout_with_count_edit_dish, null);
            TextView countText = userLayout.findViewById(R.id.AApeUserCount);
            IconicsButton minusButton = userLayout.findViewById(R.id.AApeUserMinus);
            IconicsButton plusButton = userLayout.findViewById(R.id.AApeUserPlus);
            minusButton.setText(isEn ? "{cmd-chevron-left}" : "{cmd-chevron-right}");
            plusButton.setText(isEn ? "{cmd-chevron-right}" : "{cmd-chevron-left}");
            ToggleButton toggle = (ToggleButton) userViews.get(i).getChildAt(0);
            Long userId = (Long) toggle.getTag();
            // The color depends on the person's position and the number of people, matching the
            // colors used by ViewUtils elsewhere.
            int colorRes = ViewUtils.getUserColorRes(i, userViews.size());
            // The background is kept as a GradientDrawable so showShare can fill it with the
            // person's color.
            GradientDrawable background = (GradientDrawable) toggle.getBackground();
            ((TextView) userLayout.findViewById(R.id.AApeUserName)).setText(User.getUserFromList(bill.getUsersInBill(), userId).getName());
            // Rows start at zero shares with minus dimmed, matching the counts map.
            countText.setText("0");
            minusButton.setAlpha(0.5f);
            // ViewClickForwarder receives the same objects, in the same order, as onRowClick's
            // parameters.
            toggle.setOnClickListener(new ViewClickForwarder(this, dialogLayout, nameInput, priceInput,
                    toggle, counts, userId, background, colorRes, minusButton, countText));
            minusButton.setOnClickListener(v -> changeCount(counts, userId, false, toggle, background, colorRes, minusButton, countText));
            plusButton.setOnClickListener(v -> changeCount(counts, userId, true, toggle, background, colorRes, minusButton, countText));
            ((FrameLayout) userLayout.findViewById(R.id.AApembgToggle)).addView(userViews.get(i));
            usersLayout.addView(userLayout);
        }

        // Save reads the name, price, checkbox and counts at the moment it is clicked.
        final AlertDialog dialog = new AlertDialog.Builder(context, R.style.AppTheme_Dialog)
                .setView(dialogLayout)
                .setTitle(context.getString(R.string.add_dish))
                .setPositiveButton(context.getString(R.string.text_save), (d, button) ->
                        addDish(nameInput.getText().toString(), priceInput.getText().toString(), allCheck.isChecked(), counts))
                .setNegativeButton(context.getString(R.string.text_cancel), null)
                .create();
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Save is enabled only while the name has a non-blank character.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(s.toString().trim().length() > 0);
            }
        });
        dialog.show();
        // AlertDialog buttons exist only after show, and the name starts empty, so Save is
        // disabled here.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
    }

    private void addDish(String name, String price, boolean everybody, Map<Long, Integer> counts) {
        Dish dish = new Dish();
        dish.setName(name.trim());
        dish.setPrice(BillCalculator.parsePrice(price.trim(), true));
        // Loaded before the insert, so adding the dish below does not count it twice.
        List<Dish> dishes = bill.getDishesInBill();
        // With "everybody" set, the shares are left to addDishToBill; otherwise they are written
        // from the dialog's counts below.
        BillDataOps.addDishToBill(mainActivity.getApplication(), bill, dish, everybody);
        dishes.add(dish);
        if (!everybody) {
            BillDataOps.setDishUserCounts(mainActivity.getApplication(), dish.getId(), counts);
            // Drops the dish's cached people list so the next read picks up the counts just
            // stored.
            dish.resetUsersEatingDish();
            // A share chosen by hand ends the equal split, through the adapter callback that
            // switches it off.
            dishAdapter.onUsersChanged();
        }
        // The new dish is the last in the list, so only that row is inserted and scrolled to.
        dishAdapter.notifyItemInserted(dishes.size() - 1);
        dishList.scrollToPosition(dishes.size() - 1);
        updateEmptyHint();
    }

    /** Minus and plus of a person in the add dialog; 0 switches the person off, 1 on. */
    private static void changeCount(Map<Long, Integer> counts, Long userId, boolean increase, ToggleButton toggle,
                                    GradientDrawable background, int colorRes, IconicsButton minusButton, TextView countText) {
        DishListAdapter.adjustCount(counts, userId, increase);
        // Any count above zero shows the person as on; going from 1 to 0 with minus switches the
        // person off.
        showShare(toggle.getContext(), counts.get(userId) > 0, toggle, background, colorRes, minusButton);
        countText.setText(Integer.toString(counts.get(userId)));
    }

    private static void showShare(Context context, boolean on, ToggleButton toggle, GradientDrawable background,
                                  int colorRes, IconicsButton minusButton) {
        toggle.setSelected(on);
        // On fills the background with the person's color and writes the text in the summary
        // color; off clears the background and uses the person's color for the text.
        background.setColor(on ? ContextCompat.getColor(context, colorRes) : Color.TRANSPARENT);
        toggle.setTextColor(ContextCompat.getColor(context, on ? R.color.bill_summary_color4 : colorRes));
        // The minus button is dimmed whenever the person has no share.
        minusButton.setAlpha(on ? 1.0f : 0.5f);
    }

    /**
     * A person's toggle in the add dialog (through ViewClickForwarder): switches between no share
     * and one share.
     */
    @SuppressWarnings("unchecked")
    public static void onRowClick(DishesFragment owner, ScrollView scrollView, EditText nameField,
                                  EditText amountField, ToggleButton toggle, Map lookup, Long userId,
                                  GradientDrawable background, int colorRes, IconicsButton actionButton,
                                  TextView labelView, View clicked) {
        // The keyboard is hidden and both fields lose focus, so tapping a person ends typing.
        ViewUtils.hideKeyboard(scrollView.getContext(), scrollView);
        nameField.clearFocus();
        amountField.clearFocus();
        // A click flips between no share and one, so a count of 3 becomes 0.
        boolean on = !toggle.isSelected();
        // lookup is a raw Map, which is why the method suppresses unchecked warnings.
        lookup.put(userId, on ? 1 : 0);
        // The owner's activity supplies the context used for the colors.
        showShare(owner.mainActivity, on, toggle, background, colorRes, actionButton);
        labelView.setText(String.valueOf(lookup.get(userId)));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a MainActivity is kept; with any other host the field stays null.
        if (context instanceof MainActivity)
            mainActivity = (MainActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps a detached fragment from holding the activity.
        mainActivity = null;
    }
}
