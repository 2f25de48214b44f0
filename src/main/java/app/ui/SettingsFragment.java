/*
 * Builds a settings screen in which each switch writes one boolean preference. For the three
 * receipt-reading options, the switch also updates a sample line showing how that option formats a
 * price. onCreateView reads each stored value, with true as the default, sets the switch, attaches
 * its listener and then draws the preview from the same value. The discounts switch also changes
 * the "discounts" notification topic subscription and logs an event through the host activity,
 * which onAttach stores only for a MainActivity and onDetach clears.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.brarilor.mobile.splitcheck.R;
import com.brarilor.mobile.splitcheck.ui.MainActivity;

import app.ops.AppHelper;
import app.ops.NotificationTopics;
import app.ops.PreferenceHelper;

public class SettingsFragment extends Fragment {

    private TextView joinPreview;
    private TextView minusSymbolPreview;
    private TextView minusPreview;
    private TextView thousandsSymbolPreview;
    private TextView thousandsPreview;
    private MainActivity activity;
    private View rootView;

    private void onDiscountsChanged(CompoundButton buttonView, boolean isChecked) {
        // Writes three flags, with isDiscountNotificationShown stored inverted: turning the switch
        // on stores true, true, false and turning it off stores false, false, true.
        NotificationTopics.setSubscribed("discounts", isChecked, activity);
        PreferenceHelper.putBoolean(x(), "isNotificationsEnabled", isChecked);
        PreferenceHelper.putBoolean(x(), "scheduleDiscountNotificationAfterReboot", isChecked);
        PreferenceHelper.putBoolean(x(), "isDiscountNotificationShown", !isChecked);
        // The event name joins the localized screen title, "Discounts" and the new state, for
        // example "<title> - Discounts - true".
        activity.logEvent(getString(R.string.settings_discounts_title) + " - Discounts - " + isChecked);
    }

    private void onWriteStorageChanged(CompoundButton buttonView, boolean isChecked) {
        PreferenceHelper.putBoolean(x(), "isWriteStorageEnabled", isChecked);
    }

    private void onJoinLineChanged(CompoundButton buttonView, boolean isChecked) {
        // The preview is updated before the preference is written, using the same isChecked value.
        updateJoinPreview(isChecked);
        PreferenceHelper.putBoolean(x(), "ocr_join_above_line", isChecked);
    }

    private void onMinusAtEndChanged(CompoundButton buttonView, boolean isChecked) {
        updateMinusPreview(isChecked);
        PreferenceHelper.putBoolean(x(), "ocr_minus_at_the_end", isChecked);
    }

    private void onThousandsSpaceChanged(CompoundButton buttonView, boolean isChecked) {
        updateThousandsPreview(isChecked);
        PreferenceHelper.putBoolean(x(), "ocr_space_between_thousands_hundreds", isChecked);
    }

    /**
     * When checked, the symbol line and the price line are shown joined on one line; when
     * unchecked, only the price line remains. The fixed two-line sample next to it is set in
     * onCreateView.
     */
    private void updateJoinPreview(boolean isChecked) {
        if (isChecked) {
            joinPreview.setText(String.format("%s %s   1.23", getString(R.string.settings_receipt_symbol), getString(R.string.settings_unit_price_a)));
        } else {
            joinPreview.setText(String.format("%s   1.23", getString(R.string.settings_unit_price_a)));
        }
    }

    /**
     * Fixed samples: checked shows the minus after the amount, as 23.45-, and unchecked shows it
     * in front, as -23.45.
     */
    private void updateMinusPreview(boolean isChecked) {
        if (isChecked) {
            minusPreview.setText("23.45-");
        } else {
            minusPreview.setText("-23.45");
        }
    }

    /**
     * Fixed samples: checked shows a space before the hundreds, as 1 234.45, and unchecked shows
     * none.
     */
    private void updateThousandsPreview(boolean isChecked) {
        if (isChecked) {
            thousandsPreview.setText("1 234.45");
        } else {
            thousandsPreview.setText("1234.45");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_simple_scroll, container, false);
        //notifications
        SwitchCompat discountsSwitch = rootView.findViewById(R.id.discounts_switch);
        // Defaults to true when nothing is stored; every switch on this screen uses the same
        // default.
        discountsSwitch.setChecked(PreferenceHelper.getBoolean(x(), "isNotificationsEnabled", true));
        // The listener is attached after setChecked, so restoring the stored state does not write
        // preferences, change the subscription or log an event.
        discountsSwitch.setOnCheckedChangeListener(this::onDiscountsChanged);
        //is write to storage
        SwitchCompat writeSwitch = rootView.findViewById(R.id.write_storage_switch);
        writeSwitch.setChecked(PreferenceHelper.getBoolean(x(), "isWriteStorageEnabled", true));
        writeSwitch.setOnCheckedChangeListener(this::onWriteStorageChanged);
        LinearLayout aiLayout = rootView.findViewById(R.id.ai_layout);
        // This section is always hidden on this screen.
        aiLayout.setVisibility(View.GONE);
        //join to next line option
        SwitchCompat joinLineSwitch = rootView.findViewById(R.id.ocr_join_line_switch);
        boolean isJoinLineChecked = PreferenceHelper.getBoolean(x(), "ocr_join_above_line", true);
        joinLineSwitch.setChecked(isJoinLineChecked);
        joinPreview = rootView.findViewById(R.id.ocr_join_line_example);
        TextView joinSymbolPriceA = rootView.findViewById(R.id.ocr_join_line_example_symb);
        // The sample shows the receipt symbol on one line and the item price below it, as input
        // for the joined preview beside it.
        joinSymbolPriceA.setText(String.format("%s\n%s        1.23", getString(R.string.settings_receipt_symbol), getString(R.string.settings_unit_price_a)));
        joinLineSwitch.setOnCheckedChangeListener(this::onJoinLineChanged);
        // Drawn directly because restoring the switch state did not run the listener.
        updateJoinPreview(isJoinLineChecked);
        //minus before to after price option
        SwitchCompat minusAfterSwitch = rootView.findViewById(R.id.ocr_minus_after_switch);
        boolean isMinusAfterSet = PreferenceHelper.getBoolean(x(), "ocr_minus_at_the_end", true);
        minusAfterSwitch.setChecked(isMinusAfterSet);
        minusSymbolPreview = rootView.findViewById(R.id.ocr_minus_after_example_symb);
        minusPreview = rootView.findViewById(R.id.ocr_minus_after_example);
        minusSymbolPreview.setText(String.format("%s %s", getString(R.string.settings_receipt_symbol), getString(R.string.settings_unit_price_a)));
        minusAfterSwitch.setOnCheckedChangeListener(this::onMinusAtEndChanged);
        updateMinusPreview(isMinusAfterSet);
        //spaces between thousands digits
        SwitchCompat spaceBetweenThousandsSwitch = rootView.findViewById(R.id.ocr_space_between_thousands_switch);
        boolean isSpaceBetweenThousandsChecked = PreferenceHelper.getBoolean(x(), "ocr_space_between_thousands_hundreds", true);
        spaceBetweenThousandsSwitch.setChecked(isSpaceBetweenThousandsChecked);
        thousandsSymbolPreview = rootView.findViewById(R.id.ocr_space_between_thousands_example_symb);
        thousandsPreview = rootView.findViewById(R.id.ocr_space_between_thousands_example);
        thousandsSymbolPreview.setText(String.format("%s %s", getString(R.string.settings_receipt_symbol), getString(R.string.settings_unit_price_a)));
        spaceBetweenThousandsSwitch.setOnCheckedChangeListener(this::onThousandsSpaceChanged);
        updateThousandsPreview(isSpaceBetweenThousandsChecked);
        LinearLayout crash = rootView.findViewById(R.id.crash_analytics_layout);
        // The crash reporting section is shown only while AppHelper.crashReportingEnabled is
        // false.
        crash.setVisibility(AppHelper.crashReportingEnabled ? View.GONE : View.VISIBLE);
        // Uses the activity stored in onAttach to set the toolbar to the settings title.
        activity.setToolbarTitle(getString(R.string.settings_discounts_title));
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    /**
     * Returns the fragment's current context, which is null while detached; every preference call
     * here goes through it.
     */
    private Context x() {
        return getContext();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other host leaves activity null.
        if (context instanceof MainActivity) {
            activity = (MainActivity) context;
        }
    }
}
