/*
 * Shows a subscription offer with two selectable plan cards, prices read from the host activity's
 * billing helper, an optional sale countdown and a pulsing buy button. onCreateView binds the
 * views, collects the cards keyed by their numeric tags and calls refreshPlans, which runs again
 * on every purchase or product update. refreshPlans fills the prices, chooses a sale, free-days or
 * plain layout, and re-selects a card with performClick, which goes through onPlanSelected. The
 * buy button passes selectedPlan to purchaseSelectedPlan, which launches the billing flow. The
 * activity is set in onAttach and cleared in onDetach.
 */
package app.ui;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.brarilor.mobile.splitcheck.R;
import com.brarilor.mobile.splitcheck.ui.MainActivity;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.common.collect.ImmutableList;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.view.IconicsImageButton;

import app.ops.AppHelper;
import app.ops.PreferenceHelper;
import app.ops.SaleManager;

import java.util.HashMap;
import java.util.Map;

import com.mikepenz.iconics.IconicsDrawable;

public class ProOfferFragment extends Fragment {

    /**
     * Keyed by the integer parsed from each card's String tag; filled once in onCreateView and
     * read by refreshPlans with keys 0 and 1.
     */
    private Map<Integer, MaterialCardView> planCards;
    private LinearLayout footerLayout;
    private LinearLayout proPanel;
    private LinearLayout statusLayout;
    private TextView primaryPriceText;
    private TextView secondaryPriceText;
    private TextView tertiaryPriceText;
    private TextView trialPriceText;
    private LinearLayout planCardsLayout;
    private Button noButton;
    /**
     * Set in onAttach only when the host is a MainActivity, and reset to null in onDetach, which
     * makes refreshPlans return early.
     */
    private MainActivity activity;
    private MaterialButton buyButton;
    private FrameLayout containerFrame;
    private TextView countdownText;
    private TextView statusText;
    private IconicsImageButton closeButton;
    /**
     * True only while a sale is active and refreshPlans last ran with animate true; the
     * countdown's onFinish forces it to false.
     */
    private boolean freeTrialEligible;
    private TextView freeDaysLabel;
    /**
     * Held so startCountdown can cancel a running timer before starting another.
     */
    private CountDownTimer countdownTimer;
    private IconicsDrawable thumbIcon;
    private IconicsDrawable giftIcon;
    /**
     * -1 means no card has been chosen, which lets refreshPlans fall back to SaleManager's
     * preferred plan; otherwise it holds the tag of the last clicked card.
     */
    private int selectedPlan = -1;
    private boolean wasPro = false;

    /**
     * Stores onboardingPageShown, leaves through the activity's back handling and logs an exit
     * event labelled with the given action, such as Close, No or Already Pro.
     */
    private void closeSurvey(String userAction) {
        PreferenceHelper.putBoolean(x(), "onboardingPageShown", true);
        activity.onBackPressed();
        activity.logEvent("Survey - Exit - " + userAction);
    }

    private void onPlanSelected(View clickedCard) {
        // The tag must be a String holding an integer, or the cast or parseInt throws; the same
        // parse is used for every card below.
        selectedPlan = Integer.parseInt((String) clickedCard.getTag());
        for (MaterialCardView planCard : this.planCards.values()) {
            int card = Integer.parseInt((String) planCard.getTag());
            // The chosen card gets the steel stroke at full opacity; every other card gets a light
            // grey stroke at 0.8 alpha, so exactly one card looks selected when the tags are
            // distinct.
            if (selectedPlan == card) {
                planCard.setStrokeColor(this.getResources().getColor(R.color.colorSteel));
                planCard.setCardBackgroundColor(this.getResources().getColor(R.color.white));
                planCard.setAlpha(1.0f);
                planCard.invalidate();
            } else {
                planCard.setStrokeColor(this.getResources().getColor(R.color.colorLightGrey));
                planCard.setCardBackgroundColor(this.getResources().getColor(R.color.white));
                planCard.setAlpha(0.8f);
                planCard.invalidate();
            }
        }
        boolean enabled = FirebaseRemoteConfig.getInstance().getBoolean("enableFreeDaysFree");
        // The label appears only when the remote flag is on, no sale is running, plan 0 is
        // selected and the free-days offer exists; INVISIBLE keeps its space in the layout.
        if (enabled && !SaleManager.isSaleActive(x()) && selectedPlan == 0 && hasFreeDaysOffer()) {
            this.freeDaysLabel.setVisibility(View.VISIBLE);
        } else {
            this.freeDaysLabel.setVisibility(View.INVISIBLE);
        }
    }

    private void purchaseSelectedPlan(View clickedButton) {
        // Checks run in order: already premium closes the screen, a billing client that is not
        // ready stops the purchase, and fewer or more than two loaded products shows an error.
        if (activity.isPremium()) {
            closeSurvey("Already Pro");
            return;
        }
        if (!activity.getBillingLifecycle().isReady()) {
            // When the user was premium before, the tap is ignored silently; otherwise
            // AppHelper.checkPlayServices is called with true.
            if (activity.wasPremium()) {
                return;
            } else {
                AppHelper.checkPlayServices(activity, true);
                return;
            }
        }
        if (activity.getBillingLifecycle().productDetails.size() != 2) {
            Toast.makeText(x(), getResources().getString(R.string.iap_error_title), Toast.LENGTH_LONG).show();
            return;
        }
        final ProductDetails.SubscriptionOfferDetails selectedOffer = activity.getBillingLifecycle().findOffer(selectedPlan, x(), false);
        final ProductDetails selectedProductDetails;
        // A negative index means no product matches the plan, and it becomes null here so the
        // check below catches it.
        int productIndex = activity.getBillingLifecycle().getProductIndex(selectedPlan);
        selectedProductDetails = productIndex < 0 ? null : activity.getBillingLifecycle().productDetails.get(productIndex);
        // A missing offer or product starts a new product query and shows an error; once
        // productUpdates fires, refreshPlans runs again and a later tap can succeed.
        if (selectedOffer == null || selectedProductDetails == null) {
            activity.getBillingLifecycle().queryProductDetails();
            Toast.makeText(x(), getResources().getString(R.string.iap_error_title), Toast.LENGTH_LONG).show();
            return;
        }
        final String offerToken = selectedOffer.getOfferToken();
        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                ImmutableList.copyOf(
                        new BillingFlowParams.ProductDetailsParams[]{
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(selectedProductDetails)
                                        .setOfferToken(offerToken)
                                        .build()
                        }
                );

        final BillingFlowParams billingFlowParams =
                BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build();

        // Launch the billing flow
        final BillingResult billingResult = activity.getBillingLifecycle().launchBillingFlow(this.getActivity(), billingFlowParams);
        // Play Billing uses response code 0 for OK; any other code shows the error title, followed
        // by the debug message when that message is not empty.
        if (billingResult.getResponseCode() != 0) {
            if (!billingResult.getDebugMessage().isEmpty()) {
                Toast.makeText(x(), getResources().getString(R.string.iap_error_title) + ": " + billingResult.getDebugMessage(), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(x(), getResources().getString(R.string.iap_error_title), Toast.LENGTH_LONG).show();
            }
        }
        // Written after every launch attempt, whatever the response code was.
        PreferenceHelper.putString(x(), "purchaseSource", "Survey");
    }

    /**
     * The argument is used as a remaining duration in milliseconds, not an absolute time; the
     * caller passes endOfSale minus the current time.
     */
    private void startCountdown(long endTime) {
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        // Android's CountDownTimer calls onFinish at once when the duration is zero or less;
        // otherwise it ticks every 1000 ms.
        countdownTimer = new CountDownTimer(endTime, 1000) {
            public void onTick(long millisUntilFinished) {
                // Example: 3,725,000 ms gives 3725 s, so hours 1, minutes 125 / 60 = 2 and seconds
                // 5, shown as "01 : 02 : 05"; hours are not wrapped at 24.
                long seconds = millisUntilFinished / 1000;
                long hoursVal = seconds / 3600;
                long minutes = seconds % 3600 / 60;
                long secondss = seconds % 60;
                countdownText.setText(String.format("%02d : %02d : %02d", hoursVal, minutes, secondss));
            }

            public void onFinish() {
                // Ends the sale and refreshes with false, so the sale layout is removed even when
                // SaleManager still reports an active sale.
                freeTrialEligible = false;
                SaleManager.endSale(x());
                refreshPlans(false);
            }
        }.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pro_offer, container, false);
        statusText = rootView.findViewById(R.id.status_text_view);
        countdownText = rootView.findViewById(R.id.countdown_text_view);
        statusLayout = rootView.findViewById(R.id.status_layout);
        freeDaysLabel = rootView.findViewById(R.id.pro_offer_free_days);
        TextView billingTerms = rootView.findViewById(R.id.pro_offer_terms);
        billingTerms.setText(getString(R.string.terms_of_sale) + ". " + getString(R.string.offer_terms) + ".");
        footerLayout = rootView.findViewById(R.id.footer_layout);;
        if (activity != null) {
            // wasPro takes the upgrade-pending state once, when the view is created.
            wasPro = activity.isUpgradePending();
            activity.setDrawerOpen(true);
        }
        closeButton = rootView.findViewById(R.id.close_pro_offer_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSurvey("Close");
            }
        });
        TextView privacy = rootView.findViewById(R.id.pro_offer_privacy_html);
        privacy.setText(Html.fromHtml("<a href='https://vendor.example/privacypolicy/'>" + getString(R.string.privacy_title) + "</a>"));
        privacy.setMovementMethod(LinkMovementMethod.getInstance());
        TextView terms = rootView.findViewById(R.id.pro_offer_terms_html);
        terms.setText(Html.fromHtml("<a href='https://vendor.example/terms/'>" + getString(R.string.terms_title) + "</a>"));
        terms.setMovementMethod(LinkMovementMethod.getInstance());
        // Sale state, the current time and endOfSale are read once here; the countdown later uses
        // their difference.
        boolean isSaleActive = SaleManager.isSaleActive(x());
        long startTime = System.currentTimeMillis();
        long endTime = PreferenceHelper.getLong(x(), "endOfSale");
        proPanel = rootView.findViewById(R.id.pro_plans_holder);
        planCardsLayout = rootView.findViewById(R.id.frame_container);
        planCards = new HashMap<>(3);
        final View.OnClickListener planClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlanSelected(v);
            }
        };
        //get all plan cards
        for (int i = 0; i < planCardsLayout.getChildCount(); ++i) {
            // Only MaterialCardView children are collected, and a second card with the same tag
            // replaces the first in the map.
            if (planCardsLayout.getChildAt(i) instanceof MaterialCardView) {
                MaterialCardView card = (MaterialCardView) planCardsLayout.getChildAt(i);
                planCards.put(Integer.parseInt((String) planCardsLayout.getChildAt(i).getTag()), card);
                planCardsLayout.getChildAt(i).setOnClickListener(planClickListener);
            }
        }
        buyButton = rootView.findViewById(R.id.btn_buy);
        noButton = rootView.findViewById(R.id.btn_no);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSurvey("No");
            }
        });
        //price view for every cycle
        containerFrame = rootView.findViewById(R.id.frame_container_inner);
        primaryPriceText = rootView.findViewById(R.id.primary_pro_price);
        secondaryPriceText = rootView.findViewById(R.id.secondary_pro_price);
        tertiaryPriceText = rootView.findViewById(R.id.tertiary_pro_price);
        trialPriceText = rootView.findViewById(R.id.trial_pro_price);
        (thumbIcon = new IconicsDrawable(x(), FontAwesome.Icon.faw_thumbs_up)).color(this.getResources().getColor(R.color.colorSteel));
        (giftIcon = new IconicsDrawable(x(), CommunityMaterial.Icon.cmd_gift)).color(this.getResources().getColor(R.color.colorSteel));

        // Setup a listener to handle user response to purchase
        final View.OnClickListener planPurchaseListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchaseSelectedPlan(v);
            }
        };
        buyButton.setOnClickListener(planPurchaseListener);

        // Pulse animation: scale the button up and back down endlessly.
        ObjectAnimator scaleAnimation = ObjectAnimator.ofPropertyValuesHolder(
                buyButton,
                PropertyValuesHolder.ofFloat("scaleX", 1.04f),
                PropertyValuesHolder.ofFloat("scaleY", 1.04f)
        );
        scaleAnimation.setDuration(600);
        scaleAnimation.setRepeatCount(ObjectAnimator.INFINITE);
        scaleAnimation.setRepeatMode(ObjectAnimator.REVERSE);
        scaleAnimation.setInterpolator(new anim.EasingInterpolator());
        scaleAnimation.start();
        activity.logEvent("Survey Get Pro");
        // Runs before the countdown so freeTrialEligible and the sale layout match the sale state
        // from the first frame.
        refreshPlans(true);
        if (isSaleActive) {
            startCountdown(endTime - startTime);
        }
        // Both observers are bound to the view lifecycle, so they stop when the view is destroyed;
        // each update redraws with animate true.
        activity.getBillingLifecycle().purchaseUpdates.observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean result) {
                refreshPlans(true);
            }
        });
        activity.getBillingLifecycle().productUpdates.observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean result) {
                refreshPlans(true);
            }
        });

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    /**
     * Returns null once the fragment is detached, and the preference and SaleManager calls that
     * use it depend on an attached context.
     */
    private Context x() {
        return getContext();
    }

    /** Both products are loaded and the yearly plan has the free-days offer. */
    private boolean hasFreeDaysOffer() {
        // The size check comes first, so findOffer runs only when both products are loaded; Play
        // Billing gives a base plan a null offer id, so a non-null id means a distinct offer was
        // found.
        return activity.getBillingLifecycle().productDetails.size() == 2 && activity.getBillingLifecycle().findOffer(0, x(), true).getOfferId() != null;
    }

    public void refreshPlans(boolean animate) {
        // primaryPriceText is null until onCreateView has run, so an update that arrives earlier
        // or after detach does nothing.
        if (activity == null || primaryPriceText == null) {
            return;
        }
        boolean isPro = activity.isPremium();
        // Unless exactly two products are loaded, all four price texts are hidden; the branches
        // below still run and may change them.
        if (activity.getBillingLifecycle().productDetails.size() != 2) {
            primaryPriceText.setVisibility(View.INVISIBLE);
            secondaryPriceText.setVisibility(View.INVISIBLE);
            tertiaryPriceText.setVisibility(View.INVISIBLE);
            trialPriceText.setVisibility(View.INVISIBLE);
        } else {
            primaryPriceText.setVisibility(View.VISIBLE);
            secondaryPriceText.setVisibility(View.VISIBLE);
            tertiaryPriceText.setVisibility(View.VISIBLE);
            trialPriceText.setVisibility(View.INVISIBLE);
            // The primary price is the formatted price of the first pricing phase of plan 0's
            // offer.
            primaryPriceText.setText(activity.getBillingLifecycle().getOffer(0, null).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice());
            secondaryPriceText.setText(activity.getBillingLifecycle().getPriceText(0, x(), false));
            tertiaryPriceText.setText(activity.getBillingLifecycle().getPriceText(1, x(), true));
        }
        // Only animate true can turn the sale layout on; a false call, as from the countdown's
        // end, always turns it off.
        if (animate) {
            freeTrialEligible = SaleManager.isSaleActive(x());
        } else {
            freeTrialEligible = false;
        }
        // Hidden first and shown again only in the sale branch, so each call starts from the same
        // state.
        statusLayout.setVisibility(View.GONE);
        if (freeTrialEligible) {
            // The flag is added with OR to the existing flags; the other branch clears it by
            // setting the flags to 0, which also removes any other paint flags.
            primaryPriceText.setPaintFlags(primaryPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            statusLayout.setVisibility(View.VISIBLE);
            String text = SaleManager.getSaleText(activity);
            statusText.setText(text);
            statusText.setVisibility(View.VISIBLE);
            secondaryPriceText.setTextColor(getResources().getColor(R.color.colorPrimary));
        } else {
            boolean hasFreeMonth = FirebaseRemoteConfig.getInstance().getBoolean("enableFreeDaysFree");
            if (hasFreeMonth && hasFreeDaysOffer()) {//has free days
                primaryPriceText.setText(getString(R.string.free_month_offer));
                primaryPriceText.setTextColor(getResources().getColor(R.color.colorSteel));
                secondaryPriceText.setText(getString(R.string.free_days).toUpperCase());
                secondaryPriceText.setTextColor(getResources().getColor(R.color.colorSteel));
                secondaryPriceText.setVisibility(View.VISIBLE);
                if (activity.getBillingLifecycle().productDetails.size() == 2) {
                    // Example layout of the label: free-month text, free-days text, a bullet,
                    // "then", plan 0's first-phase price, a slash and the month word.
                    freeDaysLabel.setText(getString(R.string.free_month_offer) + " " + getString(R.string.free_days) + " \u2022 " + getString(R.string.then) + " " + activity.getBillingLifecycle().getOffer(0, null).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice() + " / " + getString(R.string.month));
                }
            } else {
                if (activity.getBillingLifecycle().productDetails.size() == 2) {
                    primaryPriceText.setText(activity.getBillingLifecycle().getPriceText(0, x(), true));
                } else {//unknown, hide
                    primaryPriceText.setVisibility(View.INVISIBLE);
                }
                secondaryPriceText.setVisibility(View.INVISIBLE);
                freeDaysLabel.setVisibility(View.GONE);
            }
            trialPriceText.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);
            primaryPriceText.setPaintFlags(0);
            trialPriceText.setPaintFlags(0);
        }
        // With no prior selection the preferred plan is clicked, and a preferred value other than
        // 0 or 1 selects nothing. Otherwise the last selection is clicked again. performClick runs
        // onPlanSelected, which sets freeDaysLabel to VISIBLE or INVISIBLE and so overrides the
        // GONE set above.
        if (selectedPlan == -1) {
            if (1 == SaleManager.getPreferredPlan(x())) {
                planCards.get(1).performClick();
            } else if (SaleManager.getPreferredPlan(x()) == 0) {
                planCards.get(0).performClick();
            }
        } else if (selectedPlan == 1) {
            planCards.get(1).performClick();
        } else if (selectedPlan == 0) {
            planCards.get(0).performClick();
        }
        // Both cards are assumed to exist under tags 0 and 1.
        planCards.get(1).setVisibility(View.VISIBLE);
        planCards.get(0).setVisibility(View.VISIBLE);
        if (freeTrialEligible) {
            PreferenceHelper.putBoolean(x(), "pro_sale_was_shown", true);
        }
        activity.ensureUpgradeItem();
        // For premium users the plans, footer and status are hidden and the buy button shows the
        // thanks text; a tap on it then reaches the Already Pro exit in purchaseSelectedPlan.
        if (isPro) {
            proPanel.setVisibility(View.INVISIBLE);
            buyButton.setText(getString(R.string.offer_thanks));
            noButton.setVisibility(View.GONE);
            footerLayout.setVisibility(View.INVISIBLE);
            statusLayout.setVisibility(View.INVISIBLE);
            statusText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other host leaves activity null, and refreshPlans then returns early.
        if (context instanceof MainActivity) {
            activity = (MainActivity) context;
        }
    }
}
