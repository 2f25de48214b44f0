/*
 * Tests the bill summary, which shows one row per person with a nested breakdown of share, paid
 * and left to pay. The fixture in setUp stores a three-person bill with tax, tips and a discount,
 * and opens the RESULT screen. The tests cover the shares and the total, selecting people for a
 * partial total, and rebinding rows without adding the rounding twice. They also cover storing a
 * typed paid amount, the text of the share report, and the interstitial ad that free users see
 * before the share dialog. Helpers read row texts and unwrap the sent intent.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brarilor.mobile.splitcheck.R;
import com.brarilor.mobile.splitcheck.dao.Bill;
import com.brarilor.mobile.splitcheck.dao.Dish;
import com.brarilor.mobile.splitcheck.dao.User;
import com.brarilor.mobile.splitcheck.ui.App;
import com.brarilor.mobile.splitcheck.ui.MainActivity;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;

import app.TestSupport;
import app.nav.Screen;
import app.ops.BillDataOps;

@RunWith(RobolectricTestRunner.class)
public class BillSummaryFragmentTest {

    private MainActivity activity;
    private App app;
    private Bill bill;
    private User ann, bob, cid;

    /**
     * Soup 10.00 for all three, steak 20.00 for Ann; tax 3.00, tips 2.00, discount 1.50: the shares
     * round to 26.05 + 3.71 + 3.71 = 33.47 of 33.50, so Cid, the last, takes 0.03 more.
     */
    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = (App) activity.getApplication();
        bill = BillDataOps.createBill(app);
        bill.setName("Dinner");
        bill.setTax(new BigDecimal("3.00"));
        bill.setTipsAmount(new BigDecimal("2.00"));
        bill.setDiscount(new BigDecimal("1.50"));
        // The tax, tips and discount are set on the object and then saved, so the summary reads
        // them from storage.
        BillDataOps.updateBill(app, bill);
        ann = addUser("Ann");
        bob = addUser("Bob");
        cid = addUser("Cid");
        Dish soup = addDish("Soup", "10.00");
        Dish steak = addDish("Steak", "20.00");
        for (User user : new User[] {ann, bob, cid}) {
            BillDataOps.addUserToDish(app, user.getId(), soup.getId());
        }
        BillDataOps.addUserToDish(app, ann.getId(), steak.getId());
        // The bill is handed to the activity before navigating, so the RESULT screen opens this
        // bill.
        activity.setBill(bill);
        openSummary();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    private User addUser(String name) {
        User user = new User();
        user.setName(name);
        BillDataOps.addUserToBill(app, bill, user, true, false);
        return user;
    }

    private Dish addDish(String name, String price) {
        Dish dish = new Dish();
        dish.setName(name);
        dish.setPrice(new BigDecimal(price));
        BillDataOps.addDishToBill(app, bill, dish, false);
        return dish;
    }

    private void openSummary() {
        activity.navigateTo(Screen.RESULT);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * findViewHolderForAdapterPosition finds only laid-out rows; the three rows here all are.
     */
    private View personRow(int position) {
        RecyclerView list = activity.findViewById(R.id.dish_list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The rows of one person's breakdown as "name price" lines. */
    private String breakdown(int position) {
        // Reads the nested list inside one person's row. Each child contributes its label and
        // price.
        RecyclerView rows = personRow(position).findViewById(R.id.users_rv);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            text.append(((TextView) row.findViewById(R.id.item_dish_name_text)).getText()).append(' ')
                    .append(((TextView) row.findViewById(R.id.item_dish_price_text)).getText()).append('\n');
        }
        return text.toString();
    }

    private String total() {
        return ((TextView) activity.findViewById(R.id.total_sum)).getText().toString();
    }

    @Test
    public void summaryShowsEachShareAndTheTotalWithTheRoundingOnTheLastPerson() {
        // The total is 30.00 of dishes + 3.00 tax + 2.00 tips − 1.50 discount = 33.50.
        assertEquals("Total: 33.50", total());
        assertEquals("Share 26.05\nPaid 0.00\nLeft to pay 26.05\n", breakdown(0));
        assertEquals("Share 3.71\nPaid 0.00\nLeft to pay 3.71\n", breakdown(1));
        assertEquals("Share 3.74\nPaid 0.00\nLeft to pay 3.74\n", breakdown(2));

        // Ann's details: her tax share is listed as tax and her tips as tips
        personRow(0).findViewById(R.id.user_add_dish).performClick();
        idle();
        String details = breakdown(0);
        // Ann's dishes are 23.33 of the 30.00. That gives tax 3.00 × 23.33/30 = 2.33, discount
        // 1.50 × 23.33/30 = 1.17 and tips 2.00 × 23.33/30 = 1.56.
        assertTrue(details, details.contains("Tax 2.33\nDiscount 1.17\nTips 1.56\n"));
    }

    @Test
    public void selectAllAndOnePersonGiveTheSelectedTotal() {
        // Clicked from the opening state, the select-all icon leaves no one counted, so the
        // selected total is 0.00.
        activity.findViewById(R.id.select_all_icon).performClick();
        assertEquals("Total: 0.00", total());

        personRow(1).findViewById(R.id.user_name_toggle).performClick();
        // Toggling Bob alone makes the selected total his share.
        assertEquals("Total: 3.71", total());
    }

    @Test
    public void rowsBoundAgainKeepTheirSelectionAndAreCountedOnce() {
        personRow(1).findViewById(R.id.user_name_toggle).performClick();
        // a paid amount typed for Ann rebinds every row
        RecyclerView annRows = personRow(0).findViewById(R.id.users_rv);
        // Child 1 of the breakdown is the Paid row; its action opens the popup for a paid amount.
        annRows.getChildAt(1).findViewById(R.id.item_dish_action).performClick();
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(personRow(1).findViewById(R.id.user_name_toggle).isSelected());

        // Bob's row, then Cid's, bound again alone: Cid still takes only the 0.03
        RecyclerView list = activity.findViewById(R.id.dish_list);
        // Each row is rebound on its own. Cid must still show 3.71 + 0.03 = 3.74, so the rounding
        // is added once and not once per bind.
        list.getAdapter().notifyItemChanged(1);
        idle();
        list.getAdapter().notifyItemChanged(2);
        idle();
        assertEquals("Share 3.74\nPaid 0.00\nLeft to pay 3.74\n", breakdown(2));
    }

    @Test
    public void typedPaidAmountIsStoredAndReadBack() {
        RecyclerView bobRows = personRow(1).findViewById(R.id.users_rv);
        bobRows.getChildAt(1).findViewById(R.id.item_dish_action).performClick();
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        // The amount field sits two levels inside the dialog's custom panel; it starts at the
        // current paid amount.
        EditText input = (EditText) ((ViewGroup) ((ViewGroup) popup.findViewById(R.id.custom)).getChildAt(0)).getChildAt(0);
        assertEquals("0.00", input.getText().toString());
        // a decimal comma, as a keyboard of the locale types it
        input.setText("2,5");
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // "2,5" is read as 2.50 and stored for Bob on this bill.
        assertEquals(new BigDecimal("2.50"), BillDataOps.getUserPaid(app, bill, bob));
        // Leaving and reopening the summary makes it read the paid amount back from storage: 3.71
        // − 2.50 = 1.21 left.
        activity.onBackPressed();
        openSummary();
        assertEquals("Share 3.71\nPaid 2.50\nLeft to pay 1.21\n", breakdown(1));
    }

    /** Opens the share dialog, lets the caller set its choices, confirms, and returns the text sent. */
    private String share(boolean allUsers, int chosen, boolean dishes) {
        activity.findViewById(R.id.share_btn).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        SwitchCompat allSwitch = dialog.findViewById(R.id.all_switch);
        SwitchCompat dishesSwitch = dialog.findViewById(R.id.show_dishes_switch);
        // Both switches start on: all people and their dishes.
        assertTrue(allSwitch.isChecked() && dishesSwitch.isChecked());
        if (!allUsers) {
            allSwitch.setChecked(false);
            // Switching "all" off shows the user list. The idle lets its rows appear before one is
            // clicked.
            idle();
            ListView users = dialog.findViewById(R.id.user_list);
            users.performItemClick(users.getChildAt(chosen), chosen, chosen);
        }
        if (!dishes) {
            dishesSwitch.setChecked(false);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The confirm is expected to start a chooser wrapping a SEND intent whose subject is the
        // bill name.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Dinner", send.getStringExtra(Intent.EXTRA_SUBJECT));
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareSendsTheReportOfAllOrOneChosenPersonWithOrWithoutDishes() {
        String all = share(true, 0, true);
        // Ann's report lines add up as 3.33 + 20.00 + 2.33 − 1.17 + 1.56 = 26.05. The soup is
        // marked 1/3 because three people share it.
        assertTrue(all, all.startsWith("Dinner\n\nAnn\n\n — Total: 26.05\n — Paid: 0\n — Left to pay: 26.05\n"
                + "\nDetails:\n — Soup (1/3): 3.33\n — Steak: 20.00\n — Tax: 2.33\n — Discount: -1.17\n — Tips: 1.56\n"));
        assertTrue(all, all.contains("Cid\n\n — Total: 3.74\n"));
        // The 0.03 that makes the shares reach 33.50 appears as its own line.
        assertTrue(all, all.contains(" — Rounding correction: 0.03\n"));
        assertTrue(all, all.contains("Total: 33.50\nPaid: 0\nLeft to pay: 33.50\n\nSplit Check - "));

        String bobOnly = share(false, 1, false);
        // With only Bob and without dishes, his totals are followed directly by the separator. No
        // Details block is sent.
        assertEquals("Dinner\n\nBob\n\n — Total: 3.71\n — Paid: 0\n — Left to pay: 3.71\n"
                + "\n— — — — — — — — — — — — — — —\n\n\n\n", bobOnly.substring(0, bobOnly.indexOf("Split Check - ")));

        // the dishes switch shows on again, and the dishes are sent again
        assertTrue(share(true, 0, true).contains("\nDetails:\n"));
    }

    @Test
    public void aRecycledShareRowShowsTheMarkOfItsOwnPerson() {
        activity.findViewById(R.id.share_btn).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SwitchCompat) dialog.findViewById(R.id.all_switch)).setChecked(false);
        idle();
        ListView users = dialog.findViewById(R.id.user_list);
        users.performItemClick(users.getChildAt(0), 0, 0);
        // Ann's ticked row, reused for Bob, shows him unticked, and a tap ticks him
        CheckedTextView bobRow = (CheckedTextView) users.getAdapter().getView(1, users.getChildAt(0), users);
        assertFalse(bobRow.isChecked());
        users.performItemClick(bobRow, 1, 1);
        assertTrue(bobRow.isChecked());
    }

    /** Opens the bill's summary in a newly started activity, which loads the ad and the purchases anew. */
    private void restart() {
        // A fresh activity, so the ad and the purchases are loaded again on start.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        shadowOf(activity).clearNextStartedActivities(); // the start's own (notification permission request)
        activity.setBill(bill);
        openSummary();
    }

    @Test
    public void freeUsersShareAfterAnInterstitialAndPremiumUsersWithout() throws Exception {
        String adUnit = activity.getString(R.string.interstitial_ad_unit_id);
        // Queues an ad for the interstitial unit before the restart, so the new activity has one
        // to load.
        InterstitialAd.queueAd(adUnit);
        restart();
        activity.findViewById(R.id.share_btn).performClick();
        // For a free user, sharing first starts the ad's activity, and the share dialog is shown
        // as well.
        assertEquals("com.google.android.gms.ads.AdActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The purchase is made before the restart, so the new activity loads it. Sharing then
        // starts no activity and goes straight to the dialog.
        TestSupport.buyPro();
        InterstitialAd.queueAd(adUnit);
        restart();
        activity.findViewById(R.id.share_btn).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
