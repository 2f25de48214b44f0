package com.brarilor.mobile.splitcheck.ui;

import android.app.Application;

import com.brarilor.mobile.splitcheck.dao.Bill;
import com.brarilor.mobile.splitcheck.dao.Dish;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.ops.BillCalculator;
import app.ops.BillDataOps;
import app.ops.PreferenceHelper;

/**
 * Puts a scanned receipt on the bill. CaptureActivity returns one text row per line and two price
 * bounds per row: (left, right) when the amount ends a left-to-right row, (right, left) when it
 * starts a right-to-left row, -1 and -1 when the row has none. Rows with an amount become dishes,
 * discount and tax rows the bill's discount and tax; the total row ends the list.
 */
final class ReceiptParser {

    private ReceiptParser() {
    }

    static void addToBill(Application application, Bill bill, String data, List<Integer> priceBounds) {
        // The settings the Settings screen writes, true when never written.
        boolean joinAboveLine = PreferenceHelper.getBoolean2(application, "ocr_join_above_line", true);
        boolean minusAtEnd = PreferenceHelper.getBoolean2(application, "ocr_minus_at_the_end", true);
        boolean spaceBetweenThousands = PreferenceHelper.getBoolean2(application, "ocr_space_between_thousands_hundreds", true);
        // An amount is an optional leading minus (hyphen, em dash or minus sign), then digits,
        // possibly in space-separated groups of three, then a comma or point, an optional space,
        // one or two decimals and an optional trailing minus. Examples: "1 234,50" or "12.5-".
        String amount = "[-\u2014\u2212]?(?:" + (spaceBetweenThousands ? "\\d{1,3}(?: \\d{3})+|" : "") + "\\d+)[,.] ?\\d{1,2}[-\u2014\u2212]?";
        Pattern atEnd = Pattern.compile("(" + amount + ")$");
        Pattern atStart = Pattern.compile("^(" + amount + ")");

        List<Dish> dishes = new ArrayList<>();
        String lineAbove = null;
        String[] rows = data.split("\n");
        for (int i = 0; i < rows.length; i++) {
            // Runs of spaces become one, which the pattern's single spaces rely on.
            String row = rows[i].trim().replaceAll(" +", " ");
            // priceBounds must hold two entries for each row of data, in row order.
            if (priceBounds.get(2 * i) == -1) {
                // A row without an amount may name the dish of the row below it.
                lineAbove = joinAboveLine ? row : null;
                continue;
            }
            // Bounds given as (right, left) mark a right-to-left row, whose amount starts it.
            boolean rightToLeft = priceBounds.get(2 * i) > priceBounds.get(2 * i + 1);
            Matcher matcher = (rightToLeft ? atStart : atEnd).matcher(row);
            if (!matcher.find()) {
                // A row with bounds but no amount also drops the waiting line above.
                lineAbove = null;
                continue;
            }
            String match = matcher.group(1).replace('\u2014', '-').replace('\u2212', '-');
            boolean negative = match.startsWith("-") || minusAtEnd && BillCalculator.endsWithMinus(match);
            // Group spaces are removed before parsing, so "1 234,50" is read as "1234,50".
            BigDecimal price = BillCalculator.parseAmount(match.replace(" ", ""), false);
            String name = (rightToLeft ? row.substring(matcher.end()) : row.substring(0, matcher.start())).trim();
            if (lineAbove != null) {
                name = (lineAbove + " " + name).trim();
                lineAbove = null;
            }
            // The total is checked first, so a row with both a total word and a tax word ends the
            // list. Rows after it are ignored.
            if (hasWord(name, BillCalculator.totalWords)) {
                break;
            } else if (hasWord(name, BillCalculator.discountWords)) {
                bill.setDiscount(price);
            } else if (hasWord(name, BillCalculator.taxWords)) {
                bill.setTax(price);
            } else {
                Dish dish = new Dish();
                dish.setName(name);
                dish.setPrice(price);
                dish.setNegativePrice(negative);
                dishes.add(dish);
            }
        }
        // The discount and tax are saved with the bill before its dishes are added.
        BillDataOps.updateBill(application, bill);
        BillDataOps.addDishesToBill(application, dishes, bill, bill.getSplitEquallyPrimitive());
    }

    /** Whether one of the words stands in the text as a word of its own, in any case. */
    private static boolean hasWord(String text, Set<String> words) {
        for (String word : words) {
            // No letter may touch the word on either side: "tax" is found in "Tax:" but not in
            // "Taxi".
            if (Pattern.compile("(?<!\\p{L})" + Pattern.quote(word) + "(?!\\p{L})",
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(text).find()) {
                return true;
            }
        }
        return false;
    }
}
