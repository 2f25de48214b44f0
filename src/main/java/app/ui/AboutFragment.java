/*
 * Builds the About screen by inflating its layout, filling the version line, and wiring buttons,
 * links and the logo to AppHelper, DbExporter and the host MainActivity. Static flags read at
 * view-creation time decide which controls are visible. The host is captured in onAttach and
 * cleared in onDetach. onCreateView calls it directly, so the fragment must be attached to a
 * MainActivity before its view is created. The method ends by setting the toolbar title and
 * logging a screen event.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brarilor.mobile.splitcheck.R;
import com.brarilor.mobile.splitcheck.ui.MainActivity;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import db.DbExporter;
import com.mikepenz.iconics.IconicsDrawable;
import app.ops.AppHelper;
import app.ops.AppUtils;
import app.ops.SaleManager;

public class AboutFragment extends Fragment {
    /**
     * Set only when attached to a MainActivity and cleared in onDetach; the click handlers rely on it
     * being non-null while the view is in use.
     */
    private MainActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.fragment_about, container, false);
        // Registers this fragment to receive options-menu callbacks from its host.
        setHasOptionsMenu(true);

        ((TextView) view.findViewById(R.id.version))
                .setText(getResources().getString(R.string.version_name, "2.0.1",
                        (activity.isPremium()) ? getResources().getString(R.string.premium_name) : ""));

        // Functional Buttons
        // Rate button
        Button rateAppBtn = (Button) view.findViewById(R.id.button_rate);
        // Each handler reads the activity field when it is clicked, not when it is created, so it
        // uses whichever host is attached at that moment.
        rateAppBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppHelper.rateApp(getContext(), activity, true, true);
            }
        });

        // Share button
        Button shareAppBtn = (Button) view.findViewById(R.id.button_share);
        shareAppBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppHelper.shareApp(activity, null, null);
            }
        });

        // Our developers page button
        Button devAppsBtn = (Button) view.findViewById(R.id.button_dev_apps);
        devAppsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppHelper.openAppPage(activity, "https://play.google.com/store/apps/dev?id=1234567890123456789");
            }
        });
        // Only the visibility depends on the flag: the button stays hidden when
        // AppHelper.analyticsEnabled is true, and its listener is still attached.
        if (AppHelper.analyticsEnabled) devAppsBtn.setVisibility(View.GONE);

        // Export db button
        Button dbBtn = (Button) view.findViewById(R.id.db_button);
        dbBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DbExporter.export(activity, true);
            }
        });
        // The label is set in code from a string resource, so it replaces any text the layout
        // gives this button.
        dbBtn.setText(getString(R.string.common_export_db));
        // The export button appears only while DbExporter.enabled is true at the moment the view
        // is built.
        dbBtn.setVisibility((DbExporter.enabled) ? View.VISIBLE : View.GONE);

        // Subscription management button is shown only when the sale flag is set
        Button manageSubscriptionBtn = (Button) view.findViewById(R.id.manage_subscription_button);
        manageSubscriptionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is logged first, then the subscription help page is opened.
                activity.logEvent("Subscriptions Management");
                AppHelper.openAppPage(activity, "https://support.google.com/googleplay/answer/7018481?co=GENIE.Platform%3DAndroid");
            }
        });
        // Visibility follows SaleManager.saleFlag when the view is created; later changes to the
        // flag take effect only when the view is rebuilt.
        manageSubscriptionBtn.setVisibility((SaleManager.saleFlag) ? View.VISIBLE : View.GONE);

        Button sendFeedbackBtn = (Button) view.findViewById(R.id.feedback_button);
        sendFeedbackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppHelper.sendEmail(activity, null, null, true);
            }
        });
        sendFeedbackBtn.setVisibility(View.GONE);

        Button termsOrConditionsBtn = (Button) view.findViewById(R.id.button_terms_or_conditions);
        termsOrConditionsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppHelper.sendEmail(activity, null, null, true);
            }
        });

        // Privacy policy & Terms button
        TextView privacyPolicy = (TextView) view.findViewById(R.id.privacy_policy_link);
        // The localized label is wrapped in an anchor and parsed with Html.fromHtml, so the text
        // shows as a link.
        privacyPolicy.setText(Html
                .fromHtml("<a href='https://vendor.example/app_privacypolicy'>"
                        + getString(R.string.common_privacy_policy) + "</a>"));
        // LinkMovementMethod is what sends taps on the anchor to the link; without it the text
        // looks like a link but does nothing.
        privacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());

        TextView termsOfService = (TextView) view.findViewById(R.id.terms_service_link);
        termsOfService.setText(Html
                .fromHtml("<a href='https://vendor.example/terms/'>"
                        + getString(R.string.common_terms_service) + "</a>"));
        termsOfService.setMovementMethod(LinkMovementMethod.getInstance());

        // Handle logo button
        ImageView logo = (ImageView) view.findViewById(R.id.logo);
        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppHelper.openAppPage(activity, "https://vendor.example");
            }
        });

        // When ads are allowed, the social row gets tinted vector icons and link handlers.
        // Otherwise the whole row container is hidden, along with both buttons.
        if (AppHelper.adsAllowed) {
            // Facebook and VK buttons behaviour
            ImageButton fbButton = (ImageButton) view.findViewById(R.id.button_fb);
            ImageButton vkButton = (ImageButton) view.findViewById(R.id.button_vk);
            IconicsDrawable iconFb = new IconicsDrawable(activity, CommunityMaterial.Icon.cmd_facebook_box);
            // Each icon gets a size value of 40 and its own color resource through AppUtils.
            AppUtils.setIconSizeAndColor(iconFb, 40, getResources().getColor(R.color.facebook_blue));
            IconicsDrawable iconVk = new IconicsDrawable(activity, CommunityMaterial.Icon2.cmd_vk_box);
            AppUtils.setIconSizeAndColor(iconVk, 40, getResources().getColor(R.color.vk_blue));
            fbButton.setImageDrawable(iconFb);
            vkButton.setImageDrawable(iconVk);
            fbButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppHelper.openAppPage(activity, "https://www.facebook.com/sample.app");
                }
            });
            vkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppHelper.openAppPage(activity, "https://vk.com/sample.app");
                }
            });
        } else ((LinearLayout) view.findViewById(R.id.ll_social)).setVisibility(View.GONE);

        // This runs on every view creation, so returning to this screen from the back stack sets
        // the title and logs the event again.
        activity.setToolbarTitle(getString(R.string.menu_about));
        activity.logEvent("About");

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference stops the fragment from holding the activity after it detaches.
        activity = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Only a MainActivity host is stored. Any other context leaves the field null.
        if (context instanceof MainActivity) activity = (MainActivity) context;
    }
}
