/*
 * Builds themed tap-target highlights for a view and shows them on the main activity. createTarget
 * and buildTapTarget both end in buildTapTargetWithRadius with a radius of 45, which reads its
 * text and circle colours from the view's theme, and showTapTarget displays the result and passes
 * a tap on the target on to the view's own click.
 */
package app.ops;

import android.view.View;

import com.brarilor.mobile.splitcheck.R;
import com.brarilor.mobile.splitcheck.ui.MainActivity;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;

public class TapTargetFactory {
    /** The name HistoryFragment calls buildTapTarget by. */
    public static TapTarget createTarget(View button, String titleMessage) {
        return buildTapTarget(button, titleMessage);
    }

    public static TapTarget buildTapTarget(View button, String titleMessage) {
        return buildTapTargetWithRadius(button, titleMessage, 45);
    }

    public static TapTarget buildTapTargetWithRadius(View button, String titleMessage, int radius) {
        // Text and circle colours are resolved from the theme of the button's own context;
        // dimColor takes a colour resource id rather than a resolved colour int, in line with its
        // name lacking the Int suffix.
        return TapTarget.forView(button, titleMessage)
                .outerCircleColorInt(AppUtils.resolveThemeColor(button.getContext(), R.attr.colorPrimaryDark))
                .outerCircleAlpha(0.7f)
                .targetCircleColorInt(AppUtils.resolveThemeColor(button.getContext(), R.attr.colorOnPrimary))
                .titleTextSize(20)
                .titleTextColorInt(AppUtils.resolveThemeColor(button.getContext(), R.attr.colorOnPrimary))
                .descriptionTextSize(20)
                .descriptionTextColorInt(AppUtils.resolveThemeColor(button.getContext(), R.attr.colorOnPrimary))
                .textColorInt(AppUtils.resolveThemeColor(button.getContext(), R.attr.colorOnPrimary))
                .dimColor(R.color.tap_target_dim)
                .drawShadow(true)
                .cancelable(true)
                .tintTarget(false)
                .transparentTarget(true)
                .targetRadius(radius);
    }

    public static void showTapTarget(String titleMessage, MainActivity mainActivity, View view) {
        // A null activity shows nothing and returns quietly.
        if (mainActivity == null) return;
        TapTargetView.showFor(mainActivity, buildTapTarget(view, titleMessage),
            new TapTargetView.Listener() {
                @Override
                public void onTargetClick(TapTargetView target) {
                    // Calling super keeps the library's default tap handling before the real click
                    // is sent to the view.
                    super.onTargetClick(target);
                    // a tap on the highlighted target also clicks the view itself
                    view.performClick();
                }
            });
    }

}
