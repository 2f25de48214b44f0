/*
 * Holds the arithmetic for splitting a bill between people and for parsing typed amounts, plus
 * three public word sets filled once when the class loads. Dish prices are stored as magnitudes
 * with a negative flag, and sumDishPrices adds or subtracts them accordingly. computeDiscount
 * works on that subtotal, while computeTax and computeTips work on the subtotal minus the
 * discount. dishesForUser turns a bill's dishes into one person's share list. addAdjustmentDishes
 * appends tax, discount and tips as extra dishes, flagging the discount so that a later
 * sumDishPrices subtracts it.
 */
package app.ops;

import android.content.Context;

import com.brarilor.mobile.splitcheck.R;
import com.brarilor.mobile.splitcheck.dao.Bill;
import com.brarilor.mobile.splitcheck.dao.Dish;
import com.brarilor.mobile.splitcheck.dao.User;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillCalculator {

    /**
     * Plain HashSet, so contains is an exact, case-sensitive match and text must already have an
     * entry's spelling and case; the set is public and can be changed by any code.
     */
    public static Set<String> totalWords = new HashSet<String>();

    static {
        totalWords.add("sum"); //English
        totalWords.add("amount");
        totalWords.add("total");
        totalWords.add("summe"); //German
        totalWords.add("gesamt");
        totalWords.add("global"); //French
        totalWords.add("complessivo");//Italian
        totalWords.add("ทั้งหมด");//Thai
        totalWords.add("montante");//Portuguese
        totalWords.add("всего"); //Russian
        totalWords.add("рубли"); //Russian
        totalWords.add("итог");
        totalWords.add("результат");
        totalWords.add("סה”כ"); //Hebrew
        totalWords.add("סך הכל");
        totalWords.add("סכום");
        totalWords.add("합계"); //Korean
        totalWords.add("totaal"); //Nederlands
        totalWords.add("toplam"); //Turkish
        totalWords.add("合計"); //Japanese
        totalWords.add("小計");
        totalWords.add("総額");
        totalWords.add("مجموع"); //Arabic
        totalWords.add("إجمالي");
        totalWords.add("łączny"); //Polish
        totalWords.add("ogół");
        totalWords.add("підсумок"); //Ukrainian
        totalWords.add("всього");
        totalWords.add("\u0441\u0443\u043c\u0430");
    }

    /**
     * Filled in the static block below; since matching is exact, both accented and unaccented
     * French spellings are listed.
     */
    public static Set<String> discountWords = new HashSet<String>();
    static {
        discountWords.add("discount");//English
        discountWords.add("скидка"); //Russian
        discountWords.add("дисконт");

        discountWords.add("خصم"); //Arabic

        discountWords.add("ermäßigung"); //German
        discountWords.add("rabatt");

        discountWords.add("descuento"); //Spanish
        discountWords.add("rebaja");

        discountWords.add("réduction"); //French
        discountWords.add("reduction");
        discountWords.add("rabais");
        discountWords.add("remise");
        discountWords.add("escompte");
        discountWords.add("décote");
        discountWords.add("decote");

        discountWords.add("sconto"); //Italian
        discountWords.add("sconti");
        discountWords.add("riduzione");

        discountWords.add("割引"); //Japanese
        discountWords.add("할인"); //Korean

        discountWords.add("korting"); //Dutch
        discountWords.add("zniżka"); //Polish
        discountWords.add("rabat");

        discountWords.add("desconto"); //Portuguese
        discountWords.add("zni\u017cki");

        discountWords.add("indirim"); //Turkish

        discountWords.add("знижка");
    }

    /**
     * Unlike the other entries, the uppercase one only matches text in that exact case.
     */
    public static Set<String> taxWords = new HashSet<String>();
    static {
        taxWords.add("tax");//English
        taxWords.add("taxes");
        taxWords.add("налог");//Russian
        taxWords.add("налоги");//plural
        taxWords.add("VAT");
    }


    /**
     * The sign comes from the dish's negative flag, not the stored price, e.g. 30.00 and 20.00
     * plus a flagged 5.00 give 45.00; an empty list gives 0 and a null price throws
     * NullPointerException.
     */
    public static BigDecimal sumDishPrices(List<Dish> dishes) {
        BigDecimal dishesSum = new BigDecimal(0);
        for (Dish dish : dishes) {
            if (dish.isNegativePrice()) {
                dishesSum = dishesSum.subtract(dish.getPrice());
            } else {
                dishesSum = dishesSum.add(dish.getPrice());
            }
        }
        return dishesSum;
    }

    /**
     * The percent is turned into a double fraction before it becomes a BigDecimal, so the product
     * carries many binary digits; callers here round it with setScale(2), e.g. 10 on 90.00 gives
     * about 9.0000000000000005, then 9.00.
     */
    public static BigDecimal applyPercent(BigDecimal base, int percent) {
        return base.multiply(new BigDecimal(percent * 0.01));
    }

    /**
     * Same as applyPercent but takes a fractional percentage, which computeTax passes.
     */
    public static BigDecimal applyPercentFloat(BigDecimal base, float percent) {
        return base.multiply(new BigDecimal(percent * 0.01));
    }

    /**
     * A fixed discount amount, when the bill has one, wins over the percentage; otherwise the
     * percentage applies to the signed dish subtotal, e.g. 10 percent of 100.00 gives 10.00,
     * rounded half-even to cents.
     */
    public static BigDecimal computeDiscount(Bill bill) {
        BigDecimal transactionDiscount;
        if (Bill.isDiscountAmount(bill)) {
            transactionDiscount = bill.getDiscount();
        } else {
            //In case precise discount is not set, then use percentage to calculate it in the result currency
            transactionDiscount = applyPercent(sumDishPrices(bill.getDishesInBill()), bill.getDiscountPercent()).setScale(2, BigDecimal.ROUND_HALF_EVEN);
        }
        return transactionDiscount;
    }

    /**
     * The tax percentage applies after the discount, because it uses the subtotal minus
     * computeDiscount, so changing the discount rule also changes tax; a fixed tax amount bypasses
     * both.
     */
    public static BigDecimal computeTax(Bill bill) {
        BigDecimal transactionTax;
        if (Bill.isTaxAmount(bill)) {
            transactionTax = bill.getTax();
        } else {
            //In case precise tax is not set, then use percentage to calculate it in the result currency
            transactionTax = applyPercentFloat(sumDishPrices(bill.getDishesInBill()).subtract(computeDiscount(bill)), bill.getTaxPercentFloat()).setScale(2, BigDecimal.ROUND_HALF_EVEN);
        }
        return transactionTax;
    }

    /**
     * Same order as computeTax: with a 100.00 subtotal, a 10.00 discount and 10 percent tips, tips
     * are 10 percent of 90.00, which is 9.00.
     */
    public static BigDecimal computeTips(Bill bill) {
        BigDecimal transactionTipsAmount;
        if (Bill.isTipsAmount(bill)) {
            transactionTipsAmount = bill.getTipsAmount();
        } else {
            //In case precise tips amount is not set, then use percentage to calculate it in the result currency
            transactionTipsAmount = applyPercent(sumDishPrices(bill.getDishesInBill()).subtract(computeDiscount(bill)), bill.getTips()).setScale(2, BigDecimal.ROUND_HALF_EVEN);
        }
        return transactionTipsAmount;
    }

    /**
     * Produces list of dishes related to the given user, where amount shared between user is populated. If user is the only one to eat a dish, then it's entire amount is included
     */
    public static List<Dish> dishesForUser(Long userId, List<Dish> billDishes) {
        List<Dish> result = new ArrayList<Dish>();
        for (Dish dish : billDishes) {
            // A dish is skipped unless the user is among its eaters; one user may appear several
            // times, and each entry counts as one share.
            if (User.isUserIdInList(dish.getUsersEatingDish(), userId)) {
                // A new Dish gets only a name and a price, so the bill's own dishes are never
                // modified.
                Dish uniqueDish = new Dish();
                // Counts list entries, not distinct people, so eaters A, A, B give 3, of which A
                // holds 2.
                int totalNumberOfEaters = dish.getUsersEatingDish().size();
                if (totalNumberOfEaters > 1) {
                    int numberOfCurrentUserInDishUserList = countUserOccurrences(userId, dish.getUsersEatingDish());
                    // Every entry is this user, so they get the full price under the plain name.
                    if ((numberOfCurrentUserInDishUserList == totalNumberOfEaters)) {
                        //If all were having the same dish
                        uniqueDish.setName(dish.getName());
                        uniqueDish.setPrice(dish.getPrice());
                    } else {
                        //If there were multiple people having the same dish, then share the cost
                        uniqueDish.setName(String.format("%s (%d/%d)", dish.getName(),
                                numberOfCurrentUserInDishUserList,
                                dish.getUsersEatingDish().size()));
                        // e.g. a 10.00 dish eaten by A, B and C becomes "name (1/3)" at 3.33 for
                        // A, and at 6.67 if A appears twice.
                        uniqueDish.setPrice(sharePrice(dish, numberOfCurrentUserInDishUserList, totalNumberOfEaters));
                    }
                } else {
                    //Create a new dish in the list
                    uniqueDish.setName(dish.getName());
                    uniqueDish.setPrice(dish.getPrice());
                }
                result.add(uniqueDish);
            }
        }
        return result;
    }

    /**
     * Takes a number of eaters for a dish and produces share value
     */
    private static BigDecimal sharePrice(Dish dish, int numberOfCurrentUserInDishUserList, int totalNumberOfEaters) {
        BigDecimal usersNumber = new BigDecimal(numberOfCurrentUserInDishUserList);
        BigDecimal totalEaters = new BigDecimal(totalNumberOfEaters);
        // Multiplies before dividing and keeps 10 decimals before the single final rounding: 10.00
        // × 2 / 3 = 6.6666666667, then 6.67; three one-third shares of 10.00 sum to 9.99.
        return dish.getPrice()
                .multiply(usersNumber)
                .divide(totalEaters, 10, BigDecimal.ROUND_HALF_EVEN).setScale(2, BigDecimal.ROUND_HALF_EVEN);
    }

    /**
     * Matches by id with equals, so a user whose id is null throws NullPointerException; an absent
     * user gives 0.
     */
    public static int countUserOccurrences(Long userId, List<User> users) {
        int numberOfCurrentUserInDishUserList = 0;
        for (User dishUser : users) {
            if (dishUser.getId().equals(userId)) {
                numberOfCurrentUserInDishUserList++;
            }
        }
        return numberOfCurrentUserInDishUserList;
    }

    /**
     * Adds fake dishes for adjustment items.
     */
    public static List<Dish> addAdjustmentDishes(List<Dish> resultList, BigDecimal tips, BigDecimal tax, BigDecimal discount, Context context) {
        // Appends to and returns the same list it is given, in the order tax, discount, tips;
        // amounts that are zero at any scale add no row.
        if (!isZero(tax)) {
            Dish taxDish = new Dish();
            // Row names come from string resources, which is why a Context is needed.
            taxDish.setName(context.getString(R.string.summary_tax_dish_name));
            taxDish.setPrice(tax);
            resultList.add(taxDish);
        }
        if (!isZero(discount)) {
            Dish discountDish = new Dish();
            discountDish.setName(context.getString(R.string.summary_discount_dish_name));
            discountDish.setPrice(discount);
            // The discount keeps its positive amount and is flagged instead, so sumDishPrices over
            // the resulting list subtracts it.
            discountDish.setNegativePrice(true);
            resultList.add(discountDish);
        }
        if (!isZero(tips)) {
            Dish tipsDish = new Dish();
            tipsDish.setName(context.getString(R.string.summary_tip_dish_name));
            tipsDish.setPrice(tips);
            resultList.add(tipsDish);
        }
        return resultList;
    }

    public static boolean isZero(BigDecimal amount) {
        // signum ignores scale, so 0 and 0.00 both count as zero; a null amount throws
        // NullPointerException.
        return amount.signum() == 0;
    }

    /**
     * Goes over the list and returns index of first unassigned dish
     * @return -1 if there is no unassigned dishes
     */
    public static int indexOfUnassignedDish(List<Dish> dishes) {
        int result = -1;
        // An empty list gives -1 at once.
        if (dishes.size() == 0) {
            return result;
        }

        int i = 0;
        while (i < dishes.size()) {
            // A dish counts as assigned when someone eats it or its price is zero, the same rule
            // as isDishAssigned; the first dish that fails both ends the scan.
            if (dishes.get(i).getUsersEatingDish().size() != 0 || isFreePrice(dishes.get(i))) {
                i++;
            } else {
                result = i;
                break;
            }
        }
        return result;
    }

    public static boolean isFreePrice(Dish dish) {
        // Zero at any scale, e.g. 0.00, counts as free.
        return dish.getPrice().signum() == 0;
    }

    /** The rule of indexOfUnassignedDish: someone eats the dish or it is free. */
    public static boolean isDishAssigned(Dish dish) {
        return dish.getUsersEatingDish().size() != 0 || isFreePrice(dish);
    }

    public static String[] userNames(List<User> activeUsers) {
        // Names keep the list order, so array index i is the user at list index i.
        String[] result = new String[activeUsers.size()];
        for (int i = 0; i < activeUsers.size(); i++) {
            result[i] = activeUsers.get(i).getName();
        }
        return result;
    }

    public static boolean allDishesAssigned(List<Dish> dishes, List<User> users) {
        // No dishes or no users count as not assigned, so an empty bill never passes.
        if (dishes.size() == 0 || users.size() == 0) {
            return false;
        }
        int i = 0;
        while (i < dishes.size()) {
            // Same rule as isDishAssigned; one dish with no eaters and a nonzero price makes the
            // result false.
            if (dishes.get(i).getUsersEatingDish().size() != 0 || isFreePrice(dishes.get(i))) {
                i++;
            } else {
                return false;
            }
        }
        return true;
    }

    public static int percentageInt(BigDecimal base, BigDecimal onePart) {
        // A zero base returns 0 instead of dividing by zero; otherwise the result rounds half-even
        // to a whole percent, e.g. 20.00 of 80.00 gives 2000/80 = 25.
        if (isZero(base)) {
            return 0;
        } else {
            BigDecimal part = onePart.multiply(new BigDecimal(100));
            return part.divide(base, 0, BigDecimal.ROUND_HALF_EVEN).intValue();
        }
    }

    public static float percentageFloat(BigDecimal base, BigDecimal onePart) {
        if (isZero(base)) {
            return 0;
        } else {
            BigDecimal part = onePart.multiply(new BigDecimal(100));
            // Keeps two decimals before converting to float, e.g. 10.00 of 30.00 gives 1000/30 =
            // 33.33.
            return part.divide(base, 2, BigDecimal.ROUND_HALF_EVEN).floatValue();
        }
    }

    /**
     * Parses from UI string to a normalized big decimal object
     * @param sign defines to keep sign or not. Set to false to ignore numbers signs
     */
    public static BigDecimal parseAmount(String amountStr, boolean sign) {
        // Null, empty text, or only a dot, a minus, or a minus followed by a dot (hyphen or the
        // escaped minus character) reads as 0.00.
        if (amountStr == null || amountStr.equals(".") || amountStr.equals("") || amountStr.equals("\u2212") || amountStr.equals("-") || amountStr.equals("\u2212.") || amountStr.equals("-.")) {
            return new BigDecimal(0).setScale(2, BigDecimal.ROUND_HALF_EVEN);
        }
        // Commas become dots so comma decimal separators parse, e.g. "12,5" gives 12.50; other
        // non-numeric text makes the BigDecimal constructor throw NumberFormatException.
        String workStr = amountStr.replaceAll("\\,", ".");
        if (!sign) {
            // Only hyphens are removed, so "-3" gives 3.00 when sign is false.
            workStr = workStr.replaceAll("\\-", "");
        }
        // The result always has scale 2, with extra digits rounded half-even, e.g. "1.005" gives
        // 1.00.
        return new BigDecimal(workStr).setScale(2, BigDecimal.ROUND_HALF_EVEN);
    }

    public static BigDecimal parsePrice(String amountStr, boolean sign) {
        // Delegates unchanged to parseAmount.
        return parseAmount(amountStr, sign);
    }

    public static boolean endsWithMinus(String text) {
        // Tests only the last character against a hyphen and two escaped dash characters; null
        // text throws NullPointerException.
        return text.endsWith("\u2014") || text.endsWith("\u2212") || text.endsWith("-");
    }
}
