/*
 * Shows a bill's dishes in a RecyclerView, each row with the dish name, its price and one toggle
 * per bill user, or a close and trash bar when the dish is selected. Rows read dishes from the
 * shared Bill by adapter position. Toggle taps and the edit dialog write back through the abstract
 * hooks a subclass supplies, then call resetUsersEatingDish on the dish and notify the adapter.
 * The edit dialog keeps a per-user count map plus the changed, allChecked and wasAllChecked
 * fields. showEditDialog resets these each time it opens, and saveDish reads them when Save or
 * Enter is pressed. Selection is held as a list of dish ids, and while it is non-empty, taps on a
 * row's name or price do not open the dialog.
 */
package app.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brarilor.mobile.splitcheck.R;
import com.brarilor.mobile.splitcheck.dao.Bill;
import com.brarilor.mobile.splitcheck.dao.Dish;
import com.brarilor.mobile.splitcheck.dao.User;
import com.mikepenz.iconics.view.IconicsButton;
import com.mikepenz.iconics.view.IconicsTextView;

import app.ops.AppHelper;
import app.ops.BillCalculator;
import app.ops.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apmem.tools.layouts.FlowLayout;

/**
 * Subclasses supply persistence through the abstract hooks, while the ItemSelection methods near
 * the end manage the selected-id list.
 */
public abstract class DishListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemSelection {

    /**
     * Set to true by any count or toggle edit in the open dialog, and reset to false when the
     * dialog opens; saveDish sends the counts only when it is true, unless allChecked wins.
     */
    private boolean changed;
    /**
     * Mirrors the dialog's checkbox; when true at save, every bill user gets exactly one share
     * regardless of the counts map.
     */
    private boolean allChecked;
    private boolean wasAllChecked;

    private Bill bill;

    /**
     * Holds dish ids rather than positions, so a selection still points at the same dish after
     * rows shift; membership checks are linear scans of the list.
     */
    private List<Long> selectedDishIds = new ArrayList<>();

    public DishListAdapter(Bill bill) {
        this.bill = bill;
    }

    public abstract void deleteDish(Long dishId);
    public abstract void assignUser(Long userId, Long dishId);
    public abstract void unassignUser(Long userId, Long dishId);
    public abstract void updateDish(Dish dish);
    /**
     * userCounts maps user id to share count; the dialog's map includes zero entries for users not
     * eating the dish.
     */
    public abstract void updateDishUsers(Long dishId, Map<Long, Integer> userCounts);
    /**
     * Called after a row toggle flips one user's assignment, so the host can refresh totals.
     */
    public abstract void onUsersChanged();
    public abstract void onSelectionChanged();



    /**
     * Binds by the holder's binding position into bill.getDishesInBill(); a selected dish shows
     * only the close and trash controls, any other shows name, price and user toggles.
     */
    private void bindDish(final DishViewHolder holder){
        final long dishId = bill.getDishesInBill().get(holder.getBindingAdapterPosition()).getId();
        if(selectedDishIds.contains(dishId)){
            holder.trashIcon.setVisibility(View.VISIBLE);
            holder.closeButton.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the display layout's space, so the row does not
            // collapse while the delete controls show.
            holder.displayModeLayout.setVisibility(View.INVISIBLE);
             holder.dishWarningText.setVisibility(View.GONE);
            holder.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(selectedDishIds.contains(dishId)){
                        // Boxing the id makes this List.remove(Object), removing by value rather
                        // than by index.
                        selectedDishIds.remove(Long.valueOf(dishId));
                    }
                    // Position is looked up at click time rather than captured at bind, since the
                    // row may have moved since binding.
                    notifyItemChanged(AppHelper.getPosition(holder));
                }
            });
            holder.trashIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The id leaves the selection before deleteDish, so isSelectionActive no
                    // longer counts the deleted dish when onSelectionChanged fires.
                    if(selectedDishIds.contains(dishId)){
                        selectedDishIds.remove(Long.valueOf(dishId));
                    }
                    deleteDish(dishId);
                    notifyItemRemoved(AppHelper.getPosition(holder));
                    onSelectionChanged();
                }
            });
        } else {
            holder.trashIcon.setVisibility(View.GONE);
            holder.closeButton.setVisibility(View.GONE);
            holder.displayModeLayout.setVisibility(View.VISIBLE);
            final Context context = holder.dishName.getContext();
            holder.dishName.setText(bill.getDishesInBill().get(holder.getBindingAdapterPosition()).getName());
            holder.dishPrice.setText(bill.getDishesInBill().get(holder.getBindingAdapterPosition()).getPrice().toPlainString());
            holder.dishWarningText.setVisibility(View.GONE);

            View.OnClickListener onDishClick  = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // While any dish is selected, taps on the template, name or price do nothing;
                    // the users strip below has no such check.
                    if(isSelectionActive()) return;
                    showEditDialog(context, holder, AppHelper.getPosition(holder));
                }
            };
            holder.dishTemplate.setOnClickListener(onDishClick);
            holder.dishName.setOnClickListener(onDishClick);
            holder.dishPrice.setOnClickListener(onDishClick);
            holder.dishUsers.setOnClickListener(view -> onEditRequested(context, holder, view));

            // With no bill users there are no toggles, so the price colour rests only on whether
            // BillCalculator reports the dish as assigned.
            if (bill.getUsersInBill().size() == 0) {
                updatePriceColor(false, holder.dishName.getContext(), holder, holder.getBindingAdapterPosition());
                holder.dishUsers.removeAllViews();
                holder.dishUsers.setVisibility(View.GONE);
            } else {
                // Toggles reflect the dish's eater list, so a user listed twice is shown selected
                // with "x2".
                final List<FrameLayout> userViews = buildUserToggles(context, bill.getDishesInBill().get(holder.getBindingAdapterPosition()).getUsersEatingDish(), bill);
                holder.dishUsers.setVisibility(View.VISIBLE);
                // A recycled holder may still hold the previous dish's toggles, so the strip is
                // emptied before adding new ones.
                holder.dishUsers.removeAllViews();

                updatePriceColor(anySelected(userViews), context, holder, holder.getBindingAdapterPosition());

                for (int i = 0; i < userViews.size(); i++) {
                    final ToggleButton toggle = (ToggleButton) userViews.get(i).getChildAt(0);
                    // Same index and size passed to getUserColorRes as in buildUserToggles, so the
                    // colour used on click matches the colour drawn at build.
                    final int colorIndex = ViewUtils.getUserColorRes(i, userViews.size());
                    final GradientDrawable background = (GradientDrawable) toggle.getBackground();
                    holder.dishUsers.addView(userViews.get(i));
                    TextView countTextTmp = (TextView) userViews.get(i).getChildAt(1);
                    final TextView countText = countTextTmp;
                    toggle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int dishPosition = AppHelper.getPosition(holder);
                            Long userId = (Long) toggle.getTag();
                            Long dishId = bill.getDishesInBill().get(dishPosition).getId();
                            // In the row, a toggle is on or off only: deselecting unassigns and
                            // blanks the count, selecting assigns and shows "x1"; both then reset
                            // the dish's eater list, as saveDish does after updateDishUsers.
                            if (toggle.isSelected()) {
                                unassignUser(userId, dishId);
                                bill.getDishesInBill().get(dishPosition).resetUsersEatingDish();
                                background.setColor(Color.TRANSPARENT);
                                toggle.setTextColor(ContextCompat.getColor(context, colorIndex));
                                toggle.setSelected(false);
                                countText.setText("");
                            } else {
                                assignUser(userId, dishId);
                                bill.getDishesInBill().get(dishPosition).resetUsersEatingDish();
                                background.setColor(ContextCompat.getColor(context, colorIndex));
                                toggle.setTextColor(ContextCompat.getColor(context, R.color.bill_summary_color4));
                                toggle.setSelected(true);
                                countText.setText("x1");
                            }
                            // The price is recoloured from the current toggle states right after
                            // the flip.
                            updatePriceColor(anySelected(userViews), context, holder, dishPosition);
                            onUsersChanged();
                        }
                    });
                }

            }
        }
    }

    /**
     * Gives every bill user one share, for example users A and B give {A:1, B:1}; a repeated user
     * id keeps 1. saveDish uses this when the "all" checkbox is on.
     */
    public static Map<Long, Integer> initialCounts(Bill bill) {
        Map<Long, Integer> userCounts = new HashMap<>();
        for (User user : bill.getUsersInBill()) {
            if (userCounts.get(user.getId()) == null) {
                userCounts.put(user.getId(), 1);
            }
        }
        return userCounts;
    }

    // One toggle per bill user; a user's count is how often they appear in the eating list.
    public static List<FrameLayout> buildUserToggles(Context context, List<User> usersEatingDish, Bill bill) {
        // Counts come from the eater list: the first sighting stores 1 and each repeat increments,
        // so [A, A, B] gives {A:2, B:1}. A null list leaves every toggle unselected.
        List<FrameLayout> userViews = new ArrayList<>();
        Map<Long, Integer> counts = new HashMap<>();
        if (usersEatingDish != null) {
            for (User user : usersEatingDish) {
                if (counts.get(user.getId()) != null) {
                    adjustCount(counts, user.getId(), true);
                    continue;
                }
                counts.put(user.getId(), 1);
            }
        }
        // Builds one FrameLayout per bill user in bill order, with the toggle as child 0 and the
        // count text as child 1; callers fetch both by those indexes.
        for (int i = 0; i < bill.getUsersInBill().size(); i++) {
            FrameLayout userView = (FrameLayout) LayoutInflater.from(context).inflate(2131493038, null);
            ToggleButton toggle = (ToggleButton) userView.getChildAt(0);
            setToggleLabel(bill.getUsersInBill().get(i).getName(), toggle);
            GradientDrawable background = (GradientDrawable) toggle.getBackground();
            int colorIndex;
            if (bill.getUsersInBill().size() == 0) {
                colorIndex = 2131100665;
            } else {
                colorIndex = ViewUtils.getUserColorRes(i, bill.getUsersInBill().size());
            }
            // Users in the counts map get a filled background, the summary text colour and an "xN"
            // label; the others get their user colour as text colour on the other background.
            if (counts.keySet().contains(bill.getUsersInBill().get(i).getId())) {
                background.setColor(ContextCompat.getColor(context, colorIndex));
                toggle.setTextColor(ContextCompat.getColor(context, R.color.bill_summary_color4));
                toggle.setSelected(true);
                ((TextView) userView.getChildAt(1))
                        .setText("x" + Integer.toString(counts.get(bill.getUsersInBill().get(i).getId())));
            } else {
                background.setColor(ContextCompat.getColor(context, 2131100660));
                toggle.setTextColor(ContextCompat.getColor(context, colorIndex));
                toggle.setSelected(false);
            }
            // The stroke uses the user colour in both states, so an unselected toggle is still
            // outlined in that user's colour.
            background.setStroke(1, ContextCompat.getColor(context, colorIndex));
            // The user id rides in the tag; click handlers and the dialog read it back to know
            // whose count to change.
            toggle.setTag(bill.getUsersInBill().get(i).getId());
            userViews.add(userView);
        }
        return userViews;
    }

    /**
     * Both branches unbox map.get(userId), so the id must already be a key. A decrement floors at
     * zero: 0 becomes -1, which is stored as 0.
     */
    public static void adjustCount(Map<Long, Integer> map, Long userId, boolean increase) {
        if (increase) {
            map.put(userId, map.get(userId) + 1);
        } else {
            int number = map.get(userId) - 1;
            if (number < 0) {
                map.put(userId, 0);
            } else {
                map.put(userId, number);
            }
        }
    }

    /**
     * Reads the selected state of child 0 of each FrameLayout, the toggle placed there by
     * buildUserToggles.
     */
    private boolean anySelected(List<FrameLayout> toggles) {
        for (FrameLayout fl : toggles) {
            if (fl.getChildAt(0).isSelected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only if every bill user appears exactly once in the eater list. For bill users A and B,
     * [A, B] gives true and [A, A, B] gives false, because indexOf and lastIndexOf differ. With no
     * bill users the result is true, and eaters outside the bill's list never change it.
     */
    private boolean allUsersEat(Dish dish) {
        for (User u : bill.getUsersInBill()) {
            int idx = dish.getUsersEatingDish().indexOf(u);
            if (idx == -1) {
                return false;
            }
            if (idx != dish.getUsersEatingDish().lastIndexOf(u)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Opens the dialog at the holder's current position; the view argument is not used.
     */
    private void onEditRequested(Context context, DishViewHolder holder, View view) {
        showEditDialog(context, holder, AppHelper.getPosition(holder));
    }

    /**
     * Takes one share off, then removes focus from both inputs. When the count reaches 0 the
     * toggle is deselected and the minus button is dimmed; for example 1 becomes 0. A count
     * already at 0 stays at 0.
     */
    private void onUserMinus(ScrollView dialogLayout,
                             EditText name,
                             EditText price,
                             Map<Long, Integer> counts,
                             Long userId,
                             GradientDrawable background,
                             ToggleButton toggleButton,
                             Context context,
                             int colorIndex,
                             IconicsButton minusButton,
                             TextView countText,
                             View v) {

        // Marks the counts as edited so saveDish sends them through updateDishUsers.
        changed = true;
        ViewUtils.hideKeyboard(dialogLayout.getContext(), dialogLayout);
        name.clearFocus();
        price.clearFocus();
        adjustCount(counts, userId, false);
        if (counts.get(userId) == 0) {
            background.setColor(Color.TRANSPARENT);
            toggleButton.setTextColor(ContextCompat.getColor(context, colorIndex));
            toggleButton.setSelected(false);
            minusButton.setAlpha(0.5f);
        }
        countText.setText(Integer.toString(counts.get(userId)));
    }

    /**
     * Adds one share. Only the step from 0 to 1 reselects the toggle and undims the minus button;
     * from 1 to 2 only the number changes.
     */
    private void onUserPlus(ScrollView dialogLayout,
                            EditText name,
                            EditText price,
                            Map<Long, Integer> counts,
                            Long userId,
                            GradientDrawable background,
                            Context context,
                            int colorIndex,
                            ToggleButton toggleButton,
                            IconicsButton minusButton,
                            TextView countText,
                            View v) {

        changed = true;
        ViewUtils.hideKeyboard(dialogLayout.getContext(), dialogLayout);
        name.clearFocus();
        price.clearFocus();
        adjustCount(counts, userId, true);
        if (counts.get(userId) == 1) {
            background.setColor(ContextCompat.getColor(context, colorIndex));
            toggleButton.setTextColor(ContextCompat.getColor(context, R.color.bill_summary_color4));
            toggleButton.setSelected(true);
            minusButton.setAlpha(1.0f);
        }
        countText.setText(Integer.toString(counts.get(userId)));
    }

    /**
     * Reads both inputs when Save is clicked, so the latest typed text is saved; the dialog and
     * button arguments are not used.
     */
    private void onSaveClicked(EditText dishNameInput,
                               EditText dishPriceInput,
                               int dishPosition,
                               Map<Long, Integer> counts,
                               DialogInterface dialog,
                               int button) {
        String newName = dishNameInput.getText().toString();
        String newPrice = dishPriceInput.getText().toString();
        saveDish(newName, newPrice, dishPosition, counts);
    }

    /**
     * The error colour is used only when no toggle is selected and BillCalculator does not report
     * the dish as assigned; otherwise the normal surface text colour is used.
     */
    private void updatePriceColor(boolean anythingSelected, Context context, DishViewHolder holder, int dishPosition) {
        boolean isDouble = BillCalculator.isDishAssigned(bill.getDishesInBill().get(dishPosition));
        // An unassigned price shows in the error colour, any other in the normal text colour.
        if (!anythingSelected && !isDouble) {
            holder.dishPrice.setTextColor(ViewUtils.resolveColorAttr(context, R.attr.colorError));
        } else {
            holder.dishPrice.setTextColor(ViewUtils.resolveColorAttr(context, R.attr.colorOnSurface));
        }
    }

    /**
     * A position of -1 means the row is no longer bound, so nothing is written. The name is
     * trimmed and the price is parsed from the trimmed text before updateDish is called.
     */
    private void saveDish(String newName, String newPrice, int dishPosition, Map<Long, Integer> counts) {
        if (dishPosition == -1) {
            return;
        }
        bill.getDishesInBill().get(dishPosition).setName(newName.trim());
        bill.getDishesInBill().get(dishPosition).setPrice(BillCalculator.parsePrice(newPrice.trim(), true));
        Dish dish = bill.getDishesInBill().get(dishPosition);
        updateDish(dish);

        if (allChecked != wasAllChecked) {
            wasAllChecked = allChecked;
        }
        // The "all" checkbox takes precedence over edited counts. If the checkbox is off and
        // nothing was edited, the dish's users are not sent at all.
        if (allChecked) {
            updateDishUsers(dish.getId(), initialCounts(bill));
            dish.resetUsersEatingDish();
        } else if (changed) {
            updateDishUsers(dish.getId(), counts);
            dish.resetUsersEatingDish();
        }
        // Rebinds the saved row, then tells the host so selection-dependent UI can refresh.
        notifyItemChanged(dishPosition);
        onSelectionChanged();
    }

    /**
     * The same short name goes into text, textOff and textOn, so the label does not change when
     * the toggle flips.
     */
    private static void setToggleLabel(String textOff, ToggleButton toggle) {
        String displayText = ViewUtils.getShortName(textOff);
        toggle.setText(displayText);
        toggle.setTextOff(displayText);
        toggle.setTextOn(displayText);
    }

    /**
     * Builds the edit dialog for one dish: name and price fields, an "all users" checkbox, and a
     * row per bill user with a toggle, minus and plus buttons. The dialog holds position
     * dishPosition for its whole life.
     */
    private void showEditDialog(final Context context, final DishViewHolder holder, final int dishPosition) {
        changed = false;
        final ScrollView dialogLayout = (ScrollView) LayoutInflater.from(context).inflate(R.layout.dialog_edit_dish, null);
        final CheckBox filledCB = (CheckBox) dialogLayout.findViewById(R.id.AAfilledCB);
        final LinearLayout usersLayoutTmp = (LinearLayout) dialogLayout.findViewById(R.id.AAlayoutWithCounts);
        // Both flags start from allUsersEat, so the checkbox opens checked when every bill user
        // eats the dish exactly once.
        wasAllChecked = allChecked = allUsersEat(bill.getDishesInBill().get(dishPosition));
        filledCB.setChecked(allChecked);
        final LinearLayout usersLayout = usersLayoutTmp;

        // Checking hides the per-user rows and unchecking shows them again. This listener does not
        // set changed, so unchecking with no count edits saves no users.
        filledCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                allChecked = isChecked;
                if (isChecked) {
                    usersLayout.setVisibility(View.GONE);
                } else {
                    usersLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        final EditText dishNameInput = (EditText) dialogLayout.findViewById(R.id.AAdishName);
        final EditText dishPriceInput = (EditText) dialogLayout.findViewById(R.id.AAdishPrice);
        // Counts start from the eater list and then add 0 for the other bill users; for example,
        // eaters [A, A] with bill users A and B give {A:2, B:0}. Every bill user needs a key
        // because adjustCount and the unboxing below require one.
        final Map<Long, Integer> counts = new HashMap<>();

        for (User user : bill.getDishesInBill().get(dishPosition).getUsersEatingDish()) {
            if (counts.get(user.getId()) == null) {
                counts.put(user.getId(), 1);
            } else {
                adjustCount(counts, user.getId(), true);
            }
        }
        for (User user : bill.getUsersInBill()) {
            if (counts.get(user.getId()) == null) {
                counts.put(user.getId(), 0);
            }
        }

        // The per-user rows are hidden when the bill has no users or when the dish already opens
        // with every user eating once.
        usersLayout.setVisibility((bill.getUsersInBill().size() > 0) && (!wasAllChecked) ? View.VISIBLE : View.GONE);
        filledCB.setVisibility((bill.getUsersInBill().size() > 0) ? View.VISIBLE : View.GONE);

        // Reuses the row toggles from buildUserToggles inside each dialog row; their own "xN" text
        // is cleared because the dialog row shows a separate count.
        List<FrameLayout> userViews = buildUserToggles(context, bill.getDishesInBill().get(dishPosition).getUsersEatingDish(), bill);
        final List<TextView> countTextViews = new ArrayList<>();
        boolean isEn = AppHelper.isLeftToRight();

        for (int i = 0; i < userViews.size(); i++) {
            final LinearLayout userLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.userlayout_with_count_edit_dish, null);
            final FrameLayout rl = (FrameLayout) userLayout.findViewById(R.id.AApembgToggle);
            final TextView countText = (TextView) userLayout.findViewById(R.id.AApeUserCount);
            final TextView userName = (TextView) userLayout.findViewById(R.id.AApeUserName);
            final IconicsButton minusButton = (IconicsButton) userLayout.findViewById(R.id.AApeUserMinus);
            // Chevron direction follows layout direction, so minus points toward the start edge in
            // both left-to-right and right-to-left layouts.
            minusButton.setText(isEn ? "{cmd-chevron-left}" : "{cmd-chevron-right}");
            final IconicsButton plusButton = (IconicsButton) userLayout.findViewById(R.id.AApeUserPlus);
            plusButton.setText(isEn ? "{cmd-chevron-right}" : "{cmd-chevron-left}");

            final ToggleButton toggleButton = (ToggleButton) userViews.get(i).getChildAt(0);
            // The user id is copied from the toggle's tag onto the count view and read back from
            // there.
            countText.setTag(toggleButton.getTag());
            final int usersSize = userViews.size();
            final int colorIndex = ViewUtils.getUserColorRes(i, usersSize);
            final GradientDrawable background = (GradientDrawable) toggleButton.getBackground();
            final Long userId = (Long) countText.getTag();

            TextView countTextSDTmp = (TextView) userViews.get(i).getChildAt(1);
            countTextSDTmp.setText("");

            countText.setText(Integer.toString(counts.get(userId)));
            // The minus button is dimmed when the user's count is 0.
            minusButton.setAlpha(counts.get(userId) > 0 ? 1.0f : 0.5f);

            User userMatched = User.getUserFromList(bill.getUsersInBill(), userId);
            userName.setText(userMatched.getName());

            View.OnClickListener onTglClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changed = true;
                    ViewUtils.hideKeyboard(dialogLayout.getContext(), dialogLayout);
                    dishNameInput.clearFocus();
                    dishPriceInput.clearFocus();
                    // A dialog toggle tap resets the count rather than stepping it: selected goes
                    // to 0 and unselected to 1, so 3 becomes 0 on one tap and 1 on the next.
                    if (toggleButton.isSelected()) {
                        toggleButton.setSelected(false);
                        counts.put(userId, 0);
                        background.setColor(Color.TRANSPARENT);
                        toggleButton.setTextColor(ContextCompat.getColor(context, colorIndex));
                        minusButton.setAlpha(0.5f);
                    } else {
                        toggleButton.setSelected(true);
                        counts.put(userId, 1);
                        background.setColor(ContextCompat.getColor(context, colorIndex));
                        toggleButton.setTextColor(ContextCompat.getColor(context, R.color.bill_summary_color4));
                        minusButton.setAlpha(1.0f);
                    }
                    countText.setText(Integer.toString(counts.get(userId)));
                }
            };

            toggleButton.setOnClickListener(onTglClick);
            minusButton.setOnClickListener(view -> onUserMinus(dialogLayout, dishNameInput, dishPriceInput, counts, userId, background, toggleButton, context, colorIndex, minusButton, countText, view));
            plusButton.setOnClickListener(view -> onUserPlus(dialogLayout, dishNameInput, dishPriceInput, counts, userId, background, context, colorIndex, toggleButton, minusButton, countText, view));

            countTextViews.add(countText);
            rl.addView(userViews.get(i));
            usersLayout.addView(userLayout);
        }

        // Caps typed input at 10 characters for the price and 80 for the name.
        final InputFilter filter2 = new InputFilter.LengthFilter(10);
        dishPriceInput.setFilters(new InputFilter[]{filter2});
        final InputFilter filter = new InputFilter.LengthFilter(80);
        dishNameInput.setFilters(new InputFilter[]{filter});

        // Prefills from the row's displayed text, so the price starts in its toPlainString form.
        dishNameInput.setText(holder.dishName.getText());
        dishPriceInput.setText(holder.dishPrice.getText());

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context, R.style.AppTheme_Dialog);
        // Save goes through onSaveClicked; Delete removes the dish at the captured position;
        // Cancel has no listener, so it only dismisses.
        final AlertDialog dialog = dialogBuilder
                .setView(dialogLayout)
                .setTitle(context.getString(R.string.edit_dish))
                .setPositiveButton(context.getResources().getString(R.string.text_save),
                        (dialog1, button) -> onSaveClicked(dishNameInput, dishPriceInput, dishPosition, counts, dialog1, button)
                ).setNeutralButton(context.getResources().getString(R.string.button_delete),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int button) {
                                deleteDish(bill.getDishesInBill().get(dishPosition).getId());
                                notifyItemRemoved(dishPosition);
                                onSelectionChanged();
                            }})
                .setNegativeButton(context.getResources().getString(R.string.text_cancel), null)
                .create();

        dishPriceInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Pressing Enter in the price field saves and dismisses like Save, but only while
                // the Save button is enabled, that is, while the name is not blank.
                if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    if (dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled()) {
                        saveDish(dishNameInput.getText().toString(), dishPriceInput.getText().toString(), dishPosition, counts);
                        dialog.dismiss();
                        return true;
                    }
                }
                return false;
            }
        });

        dishNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            // Enables Save only for a name that is non-empty after trimming. The watcher is
            // attached after prefilling, so Save starts enabled and only later edits change it.
            public void afterTextChanged(Editable s) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(
                        s.toString().trim().length() > 0
                );
            }
        });

        try {
            dialog.show();
        } catch (Exception e) {
            // a failure to show the dialog is ignored
        }
    }



    @Override
    public boolean isSelectionActive() {
        // Selection mode is on while at least one dish id is held.
        return selectedDishIds.size() > 0;
    }

    @Override
    public void selectItem(int position) {
        // Adding an id already in the list is ignored; a new one rebinds the row so it shows the
        // delete bar.
        long dishId = bill.getDishesInBill().get(position).getId();
        if(!selectedDishIds.contains(dishId)){
            selectedDishIds.add(dishId);
            notifyItemChanged(position);
        }
    }

    @Override
    public boolean isItemSelected(int position) {
        long dishId = bill.getDishesInBill().get(position).getId();
        return selectedDishIds.contains(dishId);
    }

    public void refreshItem(int position){
        notifyItemRangeInserted(getItemCount(), position);
    }

    @Override
    public int getItemCount() {
        // One row per dish in the bill, read live on each call.
        return bill.getDishesInBill().size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder only creates DishViewHolder, so this check always passes for holders
        // this adapter creates.
        if(holder instanceof DishListAdapter.DishViewHolder) {
            DishListAdapter.DishViewHolder viewHolder = (DishListAdapter.DishViewHolder) holder;
            bindDish(viewHolder);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DishListAdapter.DishViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.dish_listview_item, parent, false));
    }


    /**
     * Caches the views of one dish_listview_item row so that binding does not search the layout
     * again.
     */
    private static class DishViewHolder extends RecyclerView.ViewHolder {
        TextView dishName;
        TextView dishPrice;
        LinearLayout dishTemplate;
        FlowLayout dishUsers;
        TextView dishWarningText;
        LinearLayout displayModeLayout;
        IconicsTextView trashIcon;
        TextView closeButton;


        DishViewHolder(View view) {
            super(view);
            dishName = (TextView) view.findViewById(R.id.dishName);
            dishPrice = (TextView) view.findViewById(R.id.dishPrice);
            dishTemplate = (LinearLayout) view.findViewById(R.id.rlDishTemplate);
            dishUsers = (FlowLayout) view.findViewById(R.id.dishUsers);
            dishWarningText = (TextView) view.findViewById(R.id.dishWarningText);
            displayModeLayout = (LinearLayout) view.findViewById(R.id.displayModeLL);
            trashIcon = (IconicsTextView) view.findViewById(R.id.trashIconDish);
            closeButton = (TextView) view.findViewById(R.id.xDish);

        }
    }
}
