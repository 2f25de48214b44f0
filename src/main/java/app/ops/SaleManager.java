/*
 * Decides discount display and timing from Firebase Remote Config values combined with state saved
 * through PreferenceHelper. A sale is a window of millisecond timestamps under "start_of_sale" and
 * "endOfSale", plus a mode under "trainingMode": 0 means no discount, 1 gives 33% and 2 gives 50%
 * in the labels. startSale or restartSale writes the window, isSaleActive checks it and clears the
 * mode once the window has passed, and the label methods read the mode.
 */
package app.ops;

import android.content.Context;

import com.brarilor.mobile.splitcheck.R;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SaleManager {

    /**
     * Holds all the IDs listed here; lifetimeProductIds and yearlyProductIds hold subsets of these
     * same strings.
     */
    public static List<String> proProductIds = new ArrayList<>();

    public static List<String> lifetimeProductIds = new ArrayList<>();

    public static List<String> yearlyProductIds = new ArrayList<>();

    public static boolean saleFlag = false;

    static {
        proProductIds.add("pro_version");
        proProductIds.add("pro_version_33_discount");
        proProductIds.add("pro_version_50_discount");


        proProductIds.add("pro_version_full");
        proProductIds.add("pro_version_full_33_discount");
        proProductIds.add("pro_version_full_50_discount");

        proProductIds.add("pro_version_one_year_09_04_20");
        proProductIds.add("pro_version_one_year_33_off_09_04_20");
        proProductIds.add("pro_version_one_year_50_off_09_04_20");
        proProductIds.add("pro_version_one_year_3_free_09_04_20");
        proProductIds.add("pro_version_lifetime_09_04_20");
        proProductIds.add("pro_version_lifetime_33_off_09_04_20");
        proProductIds.add("pro_version_lifetime_50_off_09_04_20");

        proProductIds.add("pro_version_one_year_3_free_17_04_23");
        proProductIds.add("pro_version_one_month_17_04_23");

        lifetimeProductIds.add("pro_version_lifetime_09_04_20");
        lifetimeProductIds.add("pro_version_lifetime_33_off_09_04_20");
        lifetimeProductIds.add("pro_version_lifetime_50_off_09_04_20");

        yearlyProductIds.add("pro_version_one_year_09_04_20");
        yearlyProductIds.add("pro_version_one_year_33_off_09_04_20");
        yearlyProductIds.add("pro_version_one_year_50_off_09_04_20");
        yearlyProductIds.add("pro_version_one_year_3_free_09_04_20");

        yearlyProductIds.add("pro_version_one_year_3_free_17_04_23");
        yearlyProductIds.add("pro_version_one_month_17_04_23");
    }

    /**
     * Maps the remote "discountIcon" number to one emoji followed by a space. Values 1 to 6 each
     * pick a code point, and any other value, including the 0 that Remote Config returns for an
     * unset key, gives the same result as 1. Character.toChars is needed because these code points
     * lie outside the Basic Multilingual Plane.
     */
    public static String getDiscountIcon() {

        final long type = (long) (FirebaseRemoteConfig.getInstance().getLong("discountIcon"));

        String text = "";

        switch ((int) type) {
            case 1: {
                text = new String(Character.toChars(0x1F381)) + " ";
                break;
            }
            case 2: {
                text = new String(Character.toChars(0x1F383)) + " ";
                break;
            }
            case 3: {
                text = new String(Character.toChars(0x1F384)) + " ";
                break;
            }
            case 4: {
                text = new String(Character.toChars(0x1F337)) + " ";
                break;
            }
            case 5: {
                text = new String(Character.toChars(0x1F525)) + " ";
                break;
            }
            case 6: {
                text = new String(Character.toChars(0x1F389)) + " ";
                break;
            }
            default: {
                text = new String(Character.toChars(0x1F381)) + " ";
                break;
            }
        }

        return text;
    }

    /**
     * A stored "trainingMode" wins; otherwise, or with a null context, the remote "saleMode" is
     * used. The remote value is fetched on every call, even when the stored value wins.
     */
    public static int getSaleMode(Context context) {
        return PreferenceHelper.getInt2(context, "trainingMode", (int) FirebaseRemoteConfig.getInstance().getLong("saleMode"));
    }

    public static String getSaleLabel(Context context) {

        int mode = getSaleMode(context);

        String percent = "";

        // Mode 1 gives "33%" and mode 2 gives "50%". Any other nonzero mode still formats
        // discount_label, but with an empty percent, and mode 0 returns "" through the check
        // below.
        switch (mode) {
            case 1: {
                percent = "33%";
                break;
            }
            case 2: {
                percent = "50%";
                break;
            }
            default: {
                percent = "";
            }
        }

        if (mode == 0) {
            return "";
        }

        return context.getString(R.string.discount_label, percent);
    }

    public static String getSaleText(Context context) {
        return getSaleLabel(context);
    }

    public static String getSaleSuffix(Context context) {

        int mode = getSaleMode(context);

        String percent = "";

        // Only modes 1 and 2 produce text; 0 and every other mode leave the empty string.
        switch (mode) {
            case 1: {
                percent = "-33%";
                break;
            }
            case 2: {
                percent = "-50%";
                break;
            }
            case 0: {
                percent = "";
            }
        }

        return percent;
    }

    /**
     * Returns today at 13:00:00 local time, or tomorrow if that moment has passed. At 09:00 it
     * gives today at 13:00; at 14:30 on the 31st, the lenient Calendar rolls over to the 1st of
     * the next month. MILLISECOND is not set, so the current sub-second part carries over.
     */
    public static long getNextSaleStart() {

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, 13);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        long time = calendar.getTimeInMillis();

        if (time < System.currentTimeMillis()) {
            calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + 1);
        }

        return calendar.getTimeInMillis();
    }

    public static int getPurchasePageMode(Context context) {
        return (int) FirebaseRemoteConfig.getInstance().getLong("purchasePageMode");
    }

    public static int getPreferredPlan(Context context) {
        return getPurchasePageMode(context);
    }

    /**
     * Same read as getSaleMode; any nonzero mode gives true.
     */
    public static boolean isTrainingMode(Context context) {

        int mode = PreferenceHelper.getInt2(context, "trainingMode", (int) FirebaseRemoteConfig.getInstance().getLong("saleMode"));

        return mode != 0;
    }

    /**
     * Inclusive window test. With nothing stored, both bounds are 0, so the sale is inactive and
     * counts as ended. If the mode is then nonzero, for example from the remote default, 0 is
     * written, and later reads see no discount.
     */
    public static boolean isSaleActive(Context context) {

        long currentTime = System.currentTimeMillis();
        long startOfSale = PreferenceHelper.getLong2(context, "start_of_sale");
        long endOfSale = PreferenceHelper.getLong2(context, "endOfSale");

        int saleMode = getSaleMode(context);

        boolean activeSale = (startOfSale <= currentTime && endOfSale >= currentTime);
        boolean saleEnd = currentTime > endOfSale;

        if (saleEnd && saleMode != 0) {

            resetSaleMode(context);
        }

        return activeSale;
    }

    /**
     * False when no start is stored, since the default of 0 is never in the future.
     */
    public static boolean isSaleUpcoming(Context context) {

        long currentTime = System.currentTimeMillis();
        long startOfSale = PreferenceHelper.getLong2(context, "start_of_sale");

        return currentTime < startOfSale;
    }

    public static void startSale(Context context) {

        // Converts whole days to milliseconds; for example, saleDelayInDays 2 gives 172,800,000
        // ms, so the window opens that far ahead of now.
        long delay = (long) (FirebaseRemoteConfig.getInstance().getLong("saleDelayInDays") * 24L * 60L * 60L * 1000L);

        long currentTime = System.currentTimeMillis() + delay;
        long salePeriod = (long) (FirebaseRemoteConfig.getInstance().getLong("salePeriod"));
        // salePeriod is added as-is to a millisecond timestamp, so it is read as milliseconds.
        long endTime = (long) (currentTime + salePeriod);

        PreferenceHelper.putLong2(context, "start_of_sale", currentTime);
        PreferenceHelper.putLong2(context, "endOfSale", endTime);
        PreferenceHelper.putBoolean2(context, "pro_sale_was_shown", false);

        int saleMode = (int) FirebaseRemoteConfig.getInstance().getLong("saleMode");

        setSaleMode(context, saleMode);
    }

    public static void setSaleMode(Context context, int saleMode) {
        PreferenceHelper.putInt2(context, "trainingMode", saleMode);
    }

    public static void resetSaleMode(Context context) {
        PreferenceHelper.putInt2(context, "trainingMode", 0);
    }

    /**
     * Only the mode is cleared; the stored window stays, so isSaleActive keeps returning true
     * until endOfSale passes.
     */
    public static void endSale(Context context) {
        resetSaleMode(context);
    }

    /**
     * Opens a new window starting now with no delay and, unlike startSale, leaves the stored mode
     * unchanged.
     */
    public static void restartSale(Context context) {
        long currentTime = System.currentTimeMillis();
        long salePeriod = (long) (FirebaseRemoteConfig.getInstance().getLong("salePeriod"));
        long endTime = currentTime + salePeriod;
        PreferenceHelper.putLong2(context, "start_of_sale", currentTime);
        PreferenceHelper.putLong2(context, "endOfSale", endTime);
        PreferenceHelper.putBoolean2(context, "pro_sale_was_shown", false);
    }


}
