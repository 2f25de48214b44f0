package com.brarilor.mobile.splitcheck.ui;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brarilor.mobile.splitcheck.R;
import com.brarilor.mobile.splitcheck.dao.Bill;
import com.brarilor.mobile.splitcheck.dao.DaoSession;
import com.brarilor.mobile.splitcheck.util.ProVersionDiscountNotificationReceiver;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.brarilor.mobile.splitcheck.dao.Group;
import com.brarilor.mobile.splitcheck.dao.Language;
import com.brarilor.mobile.splitcheck.util.bill.BillingClientLifecycle;
import com.google.android.gms.ads.InterstitialAd;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import app.nav.Screen;
import app.ocr.ImageTextTask;
import app.ops.AppHelper;
import app.ui.AboutFragment;
import app.ui.HistoryFragment;
import app.ops.BillDataOps;
import app.ops.LanguageUtils;
import app.ops.NativeAdHelper;
import app.ops.PreferenceHelper;
import app.ops.SaleManager;
import app.ui.IntroPagerFragment;
import app.ui.ProOfferFragment;
import app.ui.SettingsFragment;
import app.ui.GroupDetailFragment;
import app.ui.GroupManageFragment;
import app.ui.AddUserFragment;
import app.ui.LanguageFragment;
import app.ui.BillSummaryFragment;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.File;
import java.util.List;

/**
 * The one activity that hosts every screen: toolbar, navigation drawer and the fragment shown
 * in the container. It keeps the bill being worked on.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Drawer identifiers are otherwise Screen ordinals, which start at 0, so a negative id can
     * never be taken for a screen.
     */
    private static final long NEW_CHECK_ITEM = -2;
    private static final int REQUEST_NOTIFICATIONS = 33;

    private Drawer drawer;
    private Bill bill;
    private boolean checkShared;
    private boolean billChanged;
    private Group group;
    private BillingClientLifecycle billingLifecycle;
    private InterstitialAd interstitialAd;
    private boolean proOfferPending;

    @Override
    protected void attachBaseContext(Context base) {
        // ViewPump's interceptors see the views this activity inflates only if the base context is
        // wrapped here, before any inflation.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanguageUtils.initDefaultLanguages(this);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        billingLifecycle = BillingClientLifecycle.getInstance((App) getApplication());
        // From here on the billing client follows this activity's lifecycle.
        getLifecycle().addObserver(billingLifecycle);
        NativeAdHelper.initAds(this);
        // Loaded at start so that an ad may already be ready when a check is shared.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        interstitialAd.loadAd(NativeAdHelper.buildAdRequest());
        // Whether on-device text recognition works here decides which OCR languages count as built in.
        new ImageTextTask(getResources()).execute();

        drawer = new DrawerBuilder()
                .withActivity(this)
                .withToolbar(toolbar)
                .withSavedInstance(savedInstanceState)
                .addDrawerItems(
                        drawerItem(Screen.HISTORY, R.string.bill_history, CommunityMaterial.Icon2.cmd_history),
                        new PrimaryDrawerItem().withIdentifier(NEW_CHECK_ITEM).withName(R.string.new_bill)
                                .withIcon(CommunityMaterial.Icon2.cmd_plus).withSelectable(false),
                        drawerItem(Screen.GROUPS, R.string.drawer_groups, CommunityMaterial.Icon.cmd_account_multiple),
                        drawerItem(Screen.LANGUAGES, R.string.prefs_category_languages, CommunityMaterial.Icon2.cmd_translate),
                        drawerItem(Screen.SETTINGS, R.string.drawer_settings, CommunityMaterial.Icon2.cmd_settings),
                        drawerItem(Screen.ABOUT, R.string.menu_about, CommunityMaterial.Icon2.cmd_information_outline),
                        drawerItem(Screen.UPGRADE_TO_PRO, R.string.drawer_upgrade, CommunityMaterial.Icon2.cmd_star))
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        // Drawer screens never stack: the whole back stack goes, leaving History,
                        // and the chosen screen goes on top.
                        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        if (drawerItem.getIdentifier() == NEW_CHECK_ITEM) {
                            showCheckPage();
                        } else {
                            // The identifier is the Screen ordinal that drawerItem gave it.
                            navigateTo(Screen.values()[(int) drawerItem.getIdentifier()]);
                        }
                        // False leaves the click unconsumed, so the drawer closes itself.
                        return false;
                    }
                })
                .withOnDrawerNavigationListener(view -> {
                    // Called when the toolbar shows the back arrow (setDrawerIndicator); the arrow
                    // then acts as Back.
                    onBackPressed();
                    return true;
                })
                .build();
        billingLifecycle.purchaseUpdates.observe(this, premium -> {
            if (premium) {
                // Set here and never cleared, so wasPremium stays true after a subscription
                // lapses.
                PreferenceHelper.putBoolean2(this, "wasPremium", true);
            }
            // "0" never matches: free users keep the scan panel's ad and the discount pushes.
            AppHelper.setAdsStatus(this, premium ? AppHelper.getInstallationId() : "0");
            ensureUpgradeItem();
            // The start page's offer waits for this first answer, because isPremium is false until
            // one arrives.
            if (proOfferPending) {
                proOfferPending = false;
                showProOfferIfDue();
            }
        });

        // Only on a fresh start; after recreation the fragment manager restores the screens that
        // were open.
        if (savedInstanceState == null) {
            // Written only on the first launch; 0 means it was never written.
            if (PreferenceHelper.getLong2(this, "firstRunTime") == 0) {
                PreferenceHelper.putLong2(this, "firstRunTime", System.currentTimeMillis());
            }
            FirebaseRemoteConfig.getInstance().fetchAndActivate();
            AppHelper.rateApp(this, this, false, false);
            Uri link = getIntent().getData();
            // History is the root screen and stays off the back stack, so Back from any later
            // screen returns to it.
            navigateTo(Screen.HISTORY);
            if (link == null) {
                showStartPage();
            } else if (link.getLastPathSegment() != null) {
                // A deep link names the screen by its ordinal in the last path segment, e.g.
                // ".../2" opens Screen.values()[2]. Reordering Screen changes where existing links
                // lead.
                navigateTo(Screen.values()[Integer.parseInt(link.getLastPathSegment())]);
            }
        }

        ProVersionDiscountNotificationReceiver.createNotificationChannel(this);
        // POST_NOTIFICATIONS is a runtime permission only from API 33; below that there is nothing
        // to request.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this,
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATIONS);
        }
    }

    /**
     * The Screen ordinal becomes the item's identifier, and the click listener and
     * ensureUpgradeItem find screens by it.
     */
    private static PrimaryDrawerItem drawerItem(Screen screen, int name, IIcon icon) {
        return new PrimaryDrawerItem().withIdentifier(screen.ordinal()).withName(name).withIcon(icon);
    }

    /** Opens a screen; every screen but History can be left with Back. */
    public void navigateTo(Screen screen) {
        Fragment fragment = null;
        switch (screen) {
            case HISTORY:
                fragment = new HistoryFragment();
                break;
            case ABOUT:
                fragment = new AboutFragment();
                break;
            case UPGRADE_TO_PRO:
                fragment = new ProOfferFragment();
                break;
            case SETTINGS:
                fragment = new SettingsFragment();
                break;
            case GROUPS:
                fragment = new GroupManageFragment();
                break;
            case USERS_IN_GROUP:
                fragment = new GroupDetailFragment();
                Bundle arguments = new Bundle();
                // setGroup must be called before this screen opens; the group is passed on as it
                // is.
                arguments.putParcelable("groupParameter", group);
                fragment.setArguments(arguments);
                break;
            case CHECK:
                // Back from the people screen or the summary: the check screen already open is reused.
                if (getSupportFragmentManager().popBackStackImmediate(Screen.CHECK.name(), 0)) {
                    return;
                }
                fragment = new DishesFragment();
                break;
            case ADD_USERS:
                fragment = new AddUserFragment();
                break;
            case LANGUAGES:
                fragment = new LanguageFragment();
                break;
            case RESULT:
                fragment = new BillSummaryFragment();
                break;
        }
        // Screens not listed in the switch open nothing.
        if (fragment == null) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment);
        // History stays off the back stack, so Back on it leaves the activity.
        if (screen != Screen.HISTORY) {
            // The entry is named after the screen so that CHECK can be popped back to by name.
            transaction.addToBackStack(screen.name());
        }
        transaction.commit();
    }

    /**
     * The intro on every start until its Pro page is closed (onboardingPageShown); after that the
     * Pro offer every showProAfterNLaunches-th launch, or while a sale runs that has not been shown.
     */
    private void showStartPage() {
        if (!PreferenceHelper.getBoolean(this, "onboardingPageShown", false)) {
            // The intro goes on the back stack unnamed, above History, so Back leaves it.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new IntroPagerFragment())
                    .addToBackStack(null)
                    .commit();
            return;
        }
        // Decided in the purchase observer once Play Billing has answered.
        proOfferPending = true;
    }

    /** Decided on the first purchase answer, so that Pro users are not offered Pro. */
    private void showProOfferIfDue() {
        long everyLaunches = FirebaseRemoteConfig.getInstance().getLong("showProAfterNLaunches");
        // The guard keeps a 0 or negative setting from dividing by zero and turns the count off.
        // With 3, launches 3, 6, 9 … show the offer.
        boolean nthLaunch = everyLaunches > 0 && PreferenceHelper.getLaunchCount(this) % everyLaunches == 0;
        boolean saleNotShown = SaleManager.isSaleActive(this) && isUpgradePending();
        if (!isPremium() && (nthLaunch || saleNotShown)) {
            navigateTo(Screen.UPGRADE_TO_PRO);
        }
    }

    /** Full-screen pages (intro, Pro offer) keep the drawer usable: unlocked, with its hamburger. */
    public void setDrawerOpen(boolean open) {
        // Closed means locked shut with no hamburger, so a sub-screen can't open the drawer with a
        // swipe.
        drawer.getDrawerLayout().setDrawerLockMode(open ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawer.getActionBarDrawerToggle().setDrawerIndicatorEnabled(open);
    }

    /**
     * Back closes the drawer first, then leaves the screen (the Pro page's close and No buttons
     * too). The screen goes at the next pass of the main loop, so its caller may still finish.
     */
    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    /** Starts a new bill and opens it on the check screen. */
    public void showCheckPage() {
        setBill(null);
        // Creates the fresh bill now, so the check screen finds one waiting.
        getBill();
        navigateTo(Screen.CHECK);
    }

    /** The current bill has been sent with the share dialog. */
    public void setCheckShared(boolean checkShared) {
        this.checkShared = checkShared;
    }

    /** The current bill has changed since it was opened. */
    public void setBillChanged(boolean billChanged) {
        this.billChanged = billChanged;
    }

    /** The group that Screen.USERS_IN_GROUP opens. */
    public void setGroup(Group group) {
        this.group = group;
    }

    /** Shows the back arrow instead of the drawer's hamburger on a sub-screen; the arrow goes back. */
    public void setDrawerIndicator(boolean backArrow) {
        ActionBarDrawerToggle toggle = drawer.getActionBarDrawerToggle();
        DrawerArrowDrawable arrow = new DrawerArrowDrawable(getSupportActionBar().getThemedContext());
        // Progress 1 draws the drawable fully as an arrow, not as the hamburger.
        arrow.setProgress(1);
        toggle.setHomeAsUpIndicator(arrow);
        toggle.setDrawerIndicatorEnabled(!backArrow);
    }

    public void setToolbarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    public void logEvent(String text) {
        ((App) getApplication()).logSelectContent(text);
    }

    /** The OCR language catalogue, the stored choice checked (LanguageLoader, background thread). */
    public List<Language> getLanguages() {
        return LanguageUtils.loadLanguages(this);
    }

    /** Folder of the downloaded "<code>.traineddata" files, in app-specific storage. */
    public String getTessdataPath() {
        return new File(getFilesDir(), "tessdata").getPath();
    }

    public DaoSession getDaoSession() {
        return ((App) getApplication()).getDaoSession();
    }

    /** The bill being worked on; a new one is created when there is none. */
    public Bill getBill() {
        if (bill == null) {
            bill = BillDataOps.createBill(getApplication());
        }
        return bill;
    }

    /**
     * Unlike getBill, this never creates a bill; it is null when none is being worked on.
     */
    public Bill peekBill() {
        return bill;
    }

    public void setBill(Bill bill) {
        this.bill = bill;
    }

    public BillingClientLifecycle getBillingLifecycle() {
        return billingLifecycle;
    }

    /** Pro is bought: Play Billing reports a purchase that counts. */
    public boolean isPremium() {
        // The value is null until Play Billing first answers, and null counts as not Pro.
        return Boolean.TRUE.equals(billingLifecycle.purchaseUpdates.getValue());
    }

    /** Pro was bought at some time, now or before (a subscription may have lapsed since). */
    public boolean wasPremium() {
        return PreferenceHelper.getBoolean2(this, "wasPremium", false);
    }

    /** A sale has started and the Pro offer has not been shown since. */
    public boolean isUpgradePending() {
        // A key never written reads as shown, so only an explicit false makes an upgrade pending.
        return !PreferenceHelper.getBoolean2(this, "pro_sale_was_shown", true);
    }

    /** The drawer offers "Upgrade to Pro" only to users without Pro. */
    public void ensureUpgradeItem() {
        long upgrade = Screen.UPGRADE_TO_PRO.ordinal();
        if (isPremium()) {
            drawer.removeItem(upgrade);
        } else if (drawer.getDrawerItem(upgrade) == null) {
            // Added only when missing, so repeated purchase answers don't add it twice.
            drawer.addItem(drawerItem(Screen.UPGRADE_TO_PRO, R.string.drawer_upgrade, CommunityMaterial.Icon2.cmd_star));
        }
    }

    /** Free users see an interstitial, when one has loaded, before the check is shared. */
    public void maybeShowInterstitial() {
        if (!isPremium() && interstitialAd.isLoaded()) {
            interstitialAd.show();
            // An interstitial shows once per load, so the next one is requested right away.
            interstitialAd.loadAd(NativeAdHelper.buildAdRequest());
        }
    }
}
