/*
 * Drives the check screen of MainActivity under Robolectric. People are added through the people
 * screen, dishes through the add-dish dialog, and shares through the dialog's per-person lines or
 * the chips in each dish row. Results are checked both on screen (toasts, price colour, the
 * equal-split switch) and in the database, which is read back through a fresh DAO session. setUp
 * opens the check page before each test, and each step that changes screens or saves is followed
 * by an idle of the main looper.
 */
package com.brarilor.mobile.splitcheck.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brarilor.mobile.splitcheck.R;
import com.brarilor.mobile.splitcheck.dao.Bill;
import com.brarilor.mobile.splitcheck.dao.DaoMaster;
import com.brarilor.mobile.splitcheck.dao.Dish;
import com.brarilor.mobile.splitcheck.dao.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.TestSupport;
import app.adapter.ItemSelection;
import app.ops.BillCalculator;

@RunWith(RobolectricTestRunner.class)
public class DishesFragmentTest {

    private MainActivity activity;
    private App app;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = (App) activity.getApplication();
        // "New check" of the drawer
        activity.showCheckPage();
        idle();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** People are typed on the people screen; its Next button comes back to the check. */
    private void addPeople(String... names) {
        // The people screen replaces the check, and the idle lets that transaction finish before
        // its views are looked up.
        activity.findViewById(R.id.people_button).performClick();
        idle();
        AutoCompleteTextView input = activity.findViewById(R.id.name_input);
        for (String name : names) {
            // The same input is reused: each name is typed and then added by its own click.
            input.setText(name);
            activity.findViewById(R.id.add_user_button).performClick();
        }
        // Next returns to the check, and the idle restores the dishes screen so that later lookups
        // find its buttons.
        activity.findViewById(R.id.add_users_next_button).performClick();
        idle();
    }

    /**
     * Opens the dialog and fills in the name and price but does not confirm, so callers can set
     * more fields or press a button. getLatestDialog returns the dialog that the click just
     * showed.
     */
    private AlertDialog addDishDialog(String name, String price) {
        activity.findViewById(R.id.add_dish_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.AAdishName)).setText(name);
        ((EditText) dialog.findViewById(R.id.AAdishPrice)).setText(price);
        return dialog;
    }

    /**
     * button is one of the AlertDialog.BUTTON_ constants; idling after the click lets the save
     * reach the list and the store.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** A person's line in the dialog: toggle, name, minus, count, plus. */
    private static View shareLine(AlertDialog dialog, String name) {
        ViewGroup lines = dialog.findViewById(R.id.AAlayoutWithCounts);
        for (int i = 0; i < lines.getChildCount(); i++) {
            View line = lines.getChildAt(i);
            // Lines are matched by the name they show and the first match wins; an absent name
            // fails the test with an AssertionError.
            if (name.contentEquals(((TextView) line.findViewById(R.id.AApeUserName)).getText())) {
                return line;
            }
        }
        throw new AssertionError("no line " + name);
    }

    private static ToggleButton toggleOf(View line) {
        // The toggle is the first child of the first child of AApembgToggle, so a different
        // nesting in that layout breaks these casts.
        return (ToggleButton) ((ViewGroup) ((ViewGroup) line.findViewById(R.id.AApembgToggle)).getChildAt(0)).getChildAt(0);
    }

    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.dishes_list);
        // Idle first, so that adapter changes posted by the last action reach the list before
        // layout.
        idle();
        // Measuring and laying out at a fixed 480 by 1600 pixels binds the rows that fit, so
        // findViewHolderForAdapterPosition finds them. A position outside that area gives null and
        // then a NullPointerException.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The chip of the person at this index of the bill in a dish row. */
    private static ToggleButton chip(View row, int index) {
        // index follows the order in which people joined the bill, so in these tests 0 is Ann and
        // 1 is Bob.
        return (ToggleButton) ((ViewGroup) ((ViewGroup) row.findViewById(R.id.dishUsers)).getChildAt(index)).getChildAt(0);
    }

    /** The bill as stored, read through a session of its own. */
    private Bill storedBill() {
        // A new session over the same database has its own identity cache, so the bill and its
        // lists are loaded from the tables and not taken from the activity's objects.
        return new DaoMaster(app.getDaoSession().getDatabase()).newSession().getBillDao().load(activity.getBill().getId());
    }

    /** What the summary lists for a person: "dish = share" from the stored bill. */
    private List<String> shares(Bill bill, String person) {
        List<String> lines = new ArrayList<>();
        // The person must be on the bill; a null user would fail at getId on the next line.
        User user = User.getUserByName(person, bill.getUsersInBill());
        // The entries dishesForUser returns already carry the share in their name and price, for
        // example Pizza (2/3) = 10.00.
        for (Dish dish : BillCalculator.dishesForUser(user.getId(), bill.getDishesInBill())) {
            lines.add(dish.getName() + " = " + dish.getPrice());
        }
        return lines;
    }

    /**
     * Names come in the order getUsersEatingDish returns them, and the assertions expect the
     * bill's order.
     */
    private static List<String> eaters(Dish dish) {
        List<String> names = new ArrayList<>();
        for (User user : dish.getUsersEatingDish()) {
            names.add(user.getName());
        }
        return names;
    }

    @Test
    public void dishesAddedEditedAndSharedGiveTheSharesOfTheSummary() {
        // With no people yet, the summary button only shows a toast.
        activity.findViewById(R.id.result_button).performClick();
        assertEquals(activity.getString(R.string.dishes_no_people), ShadowToast.getTextOfLatestToast());
        addPeople("Ann", "Bob");
        // Next from the people screen puts the dishes screen back in the container.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof DishesFragment);

        // Pizza: two shares for Ann (plus twice), one for Bob (his toggle).
        AlertDialog dialog = addDishDialog("Pizza", "12");
        // Two plus clicks give Ann a count of 2; turning Bob's toggle on gives him a count of 1,
        // so Pizza is split in thirds.
        View ann = shareLine(dialog, "Ann");
        ann.findViewById(R.id.AApeUserPlus).performClick();
        ann.findViewById(R.id.AApeUserPlus).performClick();
        toggleOf(shareLine(dialog, "Bob")).performClick();
        assertEquals("2", ((TextView) ann.findViewById(R.id.AApeUserCount)).getText().toString());
        assertEquals("1", ((TextView) shareLine(dialog, "Bob").findViewById(R.id.AApeUserCount)).getText().toString());
        press(dialog, AlertDialog.BUTTON_POSITIVE);

        // AAfilledCB is checked before saving, which shares Wine among everybody, so its 10 splits
        // into 5 and 5.
        dialog = addDishDialog("Wine", "10");
        ((CheckBox) dialog.findViewById(R.id.AAfilledCB)).setChecked(true);
        press(dialog, AlertDialog.BUTTON_POSITIVE);

        // Soup is nobody's yet: its price is red and the summary does not open.
        press(addDishDialog("Soup", "3"), AlertDialog.BUTTON_POSITIVE);
        // colorError marks the price of a dish that nobody eats.
        int red = ContextCompat.getColor(activity, R.color.colorError);
        assertEquals(red, ((TextView) row(2).findViewById(R.id.dishPrice)).getCurrentTextColor());
        activity.findViewById(R.id.result_button).performClick();
        assertEquals(activity.getString(R.string.dishes_unassigned), ShadowToast.getTextOfLatestToast());
        // Bob's chip on the Soup row assigns the dish to him, and its price loses the error
        // colour.
        chip(row(2), 1).performClick();
        assertFalse(red == ((TextView) row(2).findViewById(R.id.dishPrice)).getCurrentTextColor());

        // Pizza's price is edited; a fourth dish is selected by a swipe and deleted.
        row(0).findViewById(R.id.dishName).performClick();
        // Tapping a dish name reopens its dialog. Only the price changes, from 12 to 15, so
        // Pizza's shares become 15 × 2/3 = 10.00 and 15 × 1/3 = 5.00.
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.AAdishPrice)).setText("15");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        press(addDishDialog("Water", "1"), AlertDialog.BUTTON_POSITIVE);
        RecyclerView list = activity.findViewById(R.id.dishes_list);
        ((ItemSelection) list.getAdapter()).selectItem(3);
        // Water, at position 3, is selected through the adapter's ItemSelection before its trash
        // icon is clicked, and the list drops back to three dishes.
        row(3).findViewById(R.id.trashIconDish).performClick();
        assertEquals(3, list.getAdapter().getItemCount());

        // The stored bill matches the screen: Ann 10.00 + 5.00 and Bob 5.00 + 5.00 + 3.00 add up
        // to 28.00, which is 15 + 10 + 3.
        Bill stored = storedBill();
        assertEquals(3, stored.getDishesInBill().size());
        assertEquals(List.of("Pizza (2/3) = 10.00", "Wine (1/2) = 5.00"), shares(stored, "Ann"));
        assertEquals(List.of("Pizza (1/3) = 5.00", "Wine (1/2) = 5.00", "Soup = 3.00"), shares(stored, "Bob"));
        // Every remaining dish now has an eater, so the summary would open.
        assertTrue(BillCalculator.allDishesAssigned(stored.getDishesInBill(), stored.getUsersInBill()));
    }

    @Test
    public void anEqualSplitSharesEveryDishWithEverybodyUntilAShareIsSetByHand() {
        // Ann exists when Tea is added unassigned, and the equal-split switch is still off.
        addPeople("Ann");
        press(addDishDialog("Tea", "4"), AlertDialog.BUTTON_POSITIVE);
        SwitchCompat split = activity.findViewById(R.id.split_equally_switch);
        // Turning the split on before Bob joins makes his arrival add him to the dishes already on
        // the bill, Tea included.
        split.setChecked(true);
        addPeople("Bob");
        // A dish added now is everybody's unless the dialog says otherwise.
        AlertDialog dialog = addDishDialog("Cake", "6");
        // While the split is on, the dialog opens with AAfilledCB already checked.
        assertTrue(((CheckBox) dialog.findViewById(R.id.AAfilledCB)).isChecked());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        Bill stored = storedBill();
        assertTrue(stored.getSplitEquallyPrimitive());
        assertEquals(List.of("Ann", "Bob"), eaters(stored.getDishesInBill().get(0)));
        assertEquals(List.of("Ann", "Bob"), eaters(stored.getDishesInBill().get(1)));

        // Taking Ann off the tea ends the equal split: Cid, added later, shares nothing.
        split = activity.findViewById(R.id.split_equally_switch);
        // The switch is still on after Bob was added.
        assertTrue(split.isChecked());
        // Chip 0 of row 0 is Ann on Tea; clicking it takes her off that dish and turns the switch
        // off.
        chip(row(0), 0).performClick();
        assertFalse(split.isChecked());
        // Cid joins after the split ended, so neither dish gains him: Tea keeps only Bob, and Cake
        // keeps Ann and Bob.
        addPeople("Cid");
        stored = storedBill();
        assertFalse(stored.getSplitEquallyPrimitive());
        assertEquals(List.of("Bob"), eaters(stored.getDishesInBill().get(0)));
        assertEquals(List.of("Ann", "Bob"), eaters(stored.getDishesInBill().get(1)));
    }
}
