/*
 * A RelativeLayout with only the context constructor, adding no behaviour of its own.
 */
package app.ads;

import android.content.Context;
import android.widget.RelativeLayout;

@Deprecated
public class LayoutContainer extends RelativeLayout {

    public LayoutContainer(Context context) {
        super(context);
    }

}
