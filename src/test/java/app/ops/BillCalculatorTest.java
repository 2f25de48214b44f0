/*
 * Checks BillCalculator on a bill of three dishes, 10.00 and 5.00 plus a 3.00 voucher marked
 * negative, so the dish sum is 12.00. It covers adjustments given as amounts, adjustments given as
 * percents, amount parsing and the receipt keyword lists.
 */
package app.ops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brarilor.mobile.splitcheck.dao.Bill;
import com.brarilor.mobile.splitcheck.dao.Dish;
import com.brarilor.mobile.splitcheck.ui.App;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import app.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class BillCalculatorTest {

    private App app;
    private Bill bill;

    @Before
    public void setUp() {
        app = (App) RuntimeEnvironment.getApplication();
        bill = BillDataOps.createBill(app);
        addDish("Steak", "10.00", false);
        addDish("Wine", "5.00", false);
        // The negative flag makes this price a deduction: 10.00 + 5.00 - 3.00 = 12.00.
        addDish("Voucher", "3.00", true);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    private void addDish(String name, String price, boolean negative) {
        Dish dish = new Dish();
        dish.setName(name);
        dish.setPrice(new BigDecimal(price));
        dish.setNegativePrice(negative);
        BillDataOps.addDishToBill(app, bill, dish, false);
    }

    @Test
    public void adjustmentsGivenAsAmountsAreTakenAsTheyAre() {
        bill.setDiscount(new BigDecimal("2.00"));
        bill.setTax(new BigDecimal("1.50"));
        bill.setTipsAmount(new BigDecimal("0.70"));

        assertEquals(new BigDecimal("12.00"), BillCalculator.sumDishPrices(bill.getDishesInBill()));
        assertEquals(new BigDecimal("2.00"), BillCalculator.computeDiscount(bill));
        assertEquals(new BigDecimal("1.50"), BillCalculator.computeTax(bill));
        assertEquals(new BigDecimal("0.70"), BillCalculator.computeTips(bill));
    }

    @Test
    public void adjustmentsGivenAsPercentsApplyToTheDiscountedSum() {
        // Worked out: the discount is 10% of 12.00 = 1.20. Tax is 8.5% of the discounted 10.80 =
        // 0.918, kept as 0.92. Tips are 15% of 10.80 = 1.62.
        bill.setDiscountPercent(10);
        bill.setTaxPercentFloat(8.5f);
        bill.setTips(15);

        assertEquals(new BigDecimal("1.20"), BillCalculator.computeDiscount(bill));
        assertEquals(new BigDecimal("0.92"), BillCalculator.computeTax(bill));
        assertEquals(new BigDecimal("1.62"), BillCalculator.computeTips(bill));

        // addAdjustmentDishes takes tips, tax and discount in that order. It returns rows with tax
        // first, then the discount as a negative price, then tips.
        List<Dish> rows = BillCalculator.addAdjustmentDishes(new ArrayList<Dish>(), new BigDecimal("1.62"),
                new BigDecimal("0.92"), new BigDecimal("1.20"), app);
        assertEquals("Tax", rows.get(0).getName());
        assertTrue(rows.get(1).isNegativePrice());
        assertEquals("Tips", rows.get(2).getName());
    }

    @Test
    public void parseAmountAcceptsCommasSignsAndPartialInput() {
        // A comma counts as the decimal point, and results carry two decimals. The flag keeps the
        // sign when true and drops it when false, and a lone sign with a point reads as zero.
        assertEquals(new BigDecimal("12.50"), BillCalculator.parseAmount("12,5", false));
        assertEquals(new BigDecimal("-3.20"), BillCalculator.parseAmount("-3.2", true));
        assertEquals(new BigDecimal("3.20"), BillCalculator.parseAmount("-3.2", false));
        assertEquals(new BigDecimal("0.00"), BillCalculator.parseAmount("-.", true));
        // Letters, a number using both a comma and a point, and the third escaped string are each
        // refused with NumberFormatException.
        for (String refused : new String[] {"abc", "1,234.5", "\u22123.2"}) {
            try {
                BillCalculator.parseAmount(refused, false);
                fail(refused);
            } catch (NumberFormatException expected) {
                // refused
            }
        }
    }

    @Test
    public void receiptKeywordsMatchTheirLanguages() {
        assertTrue(BillCalculator.totalWords.contains("\u0441\u0443\u043c\u0430"));
        assertTrue(BillCalculator.taxWords.contains("tax"));
        // endsWithMinus accepts the escaped character placed after the price; a price with nothing
        // after it is not taken as negative.
        assertTrue(BillCalculator.endsWithMinus("7.99\u2014"));
        assertFalse(BillCalculator.endsWithMinus("7.99"));
    }
}
