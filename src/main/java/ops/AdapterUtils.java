/*
 * Passes a view holder's position query straight on to AppHelper.
 */
package ops;

import androidx.recyclerview.widget.RecyclerView;

import app.ops.AppHelper;

public class AdapterUtils {

    public static int getViewHolderPosition(RecyclerView.ViewHolder holder) {
        return AppHelper.getViewHolderPosition(holder);
    }
}
