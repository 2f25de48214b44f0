/*
 * Application entry point that, on each process start, installs a crash handler, sets Firebase
 * Remote Config settings and defaults, opens the greenDAO session over the SQLite database, sets
 * the default font for inflated views and logs the launch. The session and the analytics instance
 * are fields that onCreate fills in. getDaoSession, a and logSelectContent therefore depend on
 * onCreate having run first.
 */
package com.brarilor.mobile.splitcheck.ui;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.brarilor.mobile.splitcheck.R;
import com.brarilor.mobile.splitcheck.dao.DaoMaster;
import com.brarilor.mobile.splitcheck.dao.DaoSession;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import app.ops.DbUpgradeHelper;
import app.ops.PreferenceHelper;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.greendao.database.Database;

public class App extends Application {

    private DaoSession daoSession;
    private FirebaseAnalytics analytics;

    /**
     * Captures the handler installed before this one, clears the default and reads it again. Both
     * reads and the application go to CrashReportingHandler, which becomes the default handler for
     * every thread.
     */
    private void installCrashReporter() {
        Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(null);
        Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler1 = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new crash.CrashReportingHandler(defaultUncaughtExceptionHandler, defaultUncaughtExceptionHandler1, this));
    }

    /**
     * Returns null until onCreate has opened the database.
     */
    public DaoSession getDaoSession() {
        return daoSession;
    }

    /** The name BillDataOps calls getDaoSession() by. */
    public DaoSession a() {
        // Delegates, so both names return the same session.
        return getDaoSession();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext because it must finish before classes from secondary dex files
        // are loaded, and onCreate may already load them.
        androidx.multidex.MultiDex.install(this);
    }

    public void configureRemoteConfig() {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

        // Fetches are throttled to at most one per 3600 seconds.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600L)
                .build();

        remoteConfig.setConfigSettingsAsync(configSettings);

        // FirebaseRemoteConfig getters return these values until a fetched value arrives. The keys
        // must match the ones readers ask for, such as getBoolean("enableFreeDaysFree") in
        // BillingClientLifecycle.
        Map<String, Object> remoteConfigDefaults = new HashMap<>();
        remoteConfigDefaults.put("disableCloudOcr", false);
        remoteConfigDefaults.put("salePeriod", 172_800_000L);
        remoteConfigDefaults.put("discountIcon", 1);
        remoteConfigDefaults.put("saleMode", 1);
        remoteConfigDefaults.put("disableTesseract", false);
        remoteConfigDefaults.put("priceMode", 0);
        remoteConfigDefaults.put("enableGalleryInFreeVersion", true);
        remoteConfigDefaults.put("saleDelayInDays", 5);
        remoteConfigDefaults.put("enableShareInFreeVersion", false);
        remoteConfigDefaults.put("enableFreeDaysFree", false);
        remoteConfigDefaults.put("purchasePageMode", 1);
        remoteConfigDefaults.put("enableDiscountForSubscription", false);
        remoteConfigDefaults.put("showProAfterNLaunches", 5);

        remoteConfig.setDefaultsAsync(remoteConfigDefaults);
    }

    public void logSelectContent(String itemName) {
        Bundle bundle = new Bundle();
        bundle.putString("item_name", itemName);
        // Throws NullPointerException if called before onCreate assigns analytics.
        analytics.logEvent("select_content", bundle);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Installed first so exceptions thrown by the rest of onCreate reach the crash reporter.
        installCrashReporter();

        configureRemoteConfig();
        analytics = FirebaseAnalytics.getInstance(this);

        // regular SQLite database
        DbUpgradeHelper helper = new DbUpgradeHelper(this, "split-check-db");
        // Opening the database writable may run the helper's create or upgrade path before the
        // session is built on it.
        Database db = helper.getWritableDb();

        daoSession = new DaoMaster(db).newSession();

        // Routes view inflation through Calligraphy, so views without a fontPath attribute get
        // NotoSans-Regular.
        ViewPump.init(
                ViewPump.builder()
                        .addInterceptor(new CalligraphyInterceptor(
                                new CalligraphyConfig.Builder()
                                        .setDefaultFontPath("fonts/NotoSans-Regular.ttf")
                                        .setFontAttrId(R.attr.fontPath)
                                        .build()))
                        .build()
        );

        // The value returned by incrementLaunchCount is appended to the event name on every
        // process start.
        logSelectContent("Open App - " + PreferenceHelper.incrementLaunchCount(this));
    }
}
