package app.ads;

import android.app.Activity;

import app.ops.AppHelper;

/** The app's ads switch, AppHelper.adsAllowed (read by the About screen). */
public class AdsHelper {

    /**
     * The activity is not read. Only the static flag changes.
     */
    public static void setAdsEnabled(Activity activity, boolean enabled) {
        AppHelper.adsAllowed = enabled;
    }
}
