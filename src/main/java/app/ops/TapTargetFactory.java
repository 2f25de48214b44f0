package app.ops;

import android.view.View;

import com.brarilor.mobile.splitcheck.R;
import com.brarilor.mobile.splitcheck.ui.MainActivity;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;

public class TapTargetFactory {
    public static TapTarget buildTapTarget(View button, String titleMessage) {
        // Every caller of buildTapTarget gets radius 45; use buildTapTargetWithRadius when a
        // different size is needed.
        return buildTapTargetWithRadius(button, titleMessage, 45);
    }

    public static TapTarget buildTapTargetWithRadius(View button, String titleMessage, int radius) {
        // All colors resolve from the theme of the button's own context, so the target follows
        // whatever theme that view was inflated with.
        return TapTarget.l(button, titleMessage)
                .p(AppUtils.resolveThemeColor(button.getContext(), R.attr.colorPrimaryDark))
                .o(0.7f)
                .r(AppUtils.resolveThemeColor(button.getContext(), R.attr.colorOnPrimary))
                .y(20)
                .w(AppUtils.resolveThemeColor(button.getContext(), R.attr.colorOnPrimary))
                .f(20)
                .d(AppUtils.resolveThemeColor(button.getContext(), R.attr.colorOnPrimary))
                .u(AppUtils.resolveThemeColor(button.getContext(), R.attr.colorOnPrimary))
                .h(R.color.tap_target_dim)
                .k(true)
                .b(true)
                .v(false)
                .A(true)
                .t(radius);
    }

    public static void showTapTarget(String titleMessage, MainActivity mainActivity, View view) {
        // A null activity shows nothing and throws nothing.
        if (mainActivity == null) return;
        TapTargetView.x(mainActivity, buildTapTarget(view, titleMessage),
            new TapTargetView.Listener() {
                @Override
                public void c(TapTargetView target) {
                    // Calling super first keeps the base listener's behaviour before the view's
                    // own click runs.
                    super.c(target);
                    // a tap on the highlighted target also clicks the view itself
                    view.performClick();
                }
            });
    }

}
