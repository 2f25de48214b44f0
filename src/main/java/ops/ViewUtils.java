package ops;

import android.content.Context;
import android.content.res.Resources;
import android.widget.TextView;

import app.ops.AppUtils;

public class ViewUtils {

    /** Sizes an icon font view: its text size is the dimension resource. */
    public static void setIcon(TextView iconView, Resources r, int dimenId) {
        AppUtils.setTextSizeFromDimen(iconView, r, dimenId);
    }

    public static void showRenameError(Context c) {
        // Shows AppUtils' alert dialog in the given context.
        AppUtils.showAlertDialog(c);
    }
}
