/*
 * Thin forwarders to AppUtils under other names: each method passes its arguments through
 * unchanged and returns AppUtils' result, so any behaviour change belongs in AppUtils.
 */
package app.ops;

import android.content.Context;
import android.view.View;

public class ViewUtils {

    public static int getUserColorRes(int i, int usersCount) {
        return AppUtils.getUserColor(i, usersCount);
    }

    public static void hideKeyboard(Context context, View view) {
        AppUtils.hideKeyboardFromView(context, view);
    }

    public static int resolveColorAttr(Context ctx, int colorAttr) {
        return AppUtils.resolveThemeColor(ctx, colorAttr);
    }

    public static String getShortName(String name) {
        return AppUtils.getInitials(name);
    }
}
